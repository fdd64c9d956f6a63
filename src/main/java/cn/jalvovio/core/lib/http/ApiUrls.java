/*
 * Defines each API endpoint URL as HTTPS on a host chosen by the application's isReal flag. The
 * versioned v1 paths are grouped by area: config and token, devices, per-metric data reads and
 * uploads, and elder reminders, relations and alerts.
 */
package cn.jalvovio.core.lib.http;

import cn.jalvovio.core.lib.MiaoCoreApplication;

public class ApiUrls {
    /**
     * host depends on a runtime flag, so these fields are not compile-time constants. They are
     * fixed when ApiUrls is first initialized, and a later change to isReal has no effect on them.
     */
    private final static String host = MiaoCoreApplication.isReal ? "openapi.service.example" : "openapitest.service.example";
    private final static String baseUrl = "https://" + host + "/";

    public static final String configUrl = baseUrl + "v1/application/config";
    public static final String tokenUrl = baseUrl + "v1/user/token";
    public static final String deviceTypeListUrl = baseUrl + "v1/device/type/list";
    public static final String deviceListUrl = baseUrl + "v1/device/list";
    public static final String deviceSearchUrl = baseUrl + "v1/device/search";
    public static final String checkBindUrl = baseUrl + "v1/device/check/bind";
    public static final String bindUrl = baseUrl + "v1/device/bind";
    public static final String unbindUrl = baseUrl + "v1/device/unbind";
    public static final String unbindAllUrl = baseUrl + "v1/device/unbind/all";
    public static final String myDeviceListUrl = baseUrl + "v1/device/my/list";
    public static final String deviceAuth2BindUrl = baseUrl + "v1/device/auth2/bind";

    /**
     * Each measured metric has a read URL under v1/data and an upload URL under v1/upload, listed
     * in either order.
     */
    public static final String bloodGlucoseDataUrl = baseUrl + "v1/data/bloodglucose";
    public static final String bloodGlucoseUploadUrl = baseUrl + "v1/upload/bloodglucose";
    public static final String temperatureDataUrl = baseUrl + "v1/data/temperature";
    public static final String temperatureUploadUrl = baseUrl + "v1/upload/temperature";
    public static final String bloodPressDataUrl = baseUrl + "v1/data/bloodpress";
    public static final String bloodPressUploadUrl = baseUrl + "v1/upload/bloodpress";
    public static final String weightDataUrl = baseUrl + "v1/data/weight";
    public static final String weightUploadUrl = baseUrl + "v1/upload/weight";
    public static final String sportDataUrl = baseUrl + "v1/data/sport";
    public static final String sportUploadUrl = baseUrl + "v1/upload/sport";

    public static final String bloodOxygenUploadUrl = baseUrl + "v1/upload/bloodoxygen";
    public static final String bloodOxygenDataUrl = baseUrl + "v1/data/bloodoxygen";

    public static final String sleepDataUrl = baseUrl + "v1/data/sleep";
    public static final String sleepUploadUrl = baseUrl + "v1/upload/sleep";

    public static final String heartDataUrl = baseUrl + "v1/data/heart";
    public static final String heartUploadUrl = baseUrl + "v1/upload/heart";

    /**
     * Resolves to the same string as deviceAuth2BindUrl.
     */
    public static final String deviceAuth2BindAltUrl = baseUrl + "v1/device/auth2/bind";

    /**
     * The bare device path, which is a prefix of the other v1/device URLs.
     */
    public static final String deviceUrl = baseUrl + "v1/device";

    /**
     * Sits beside the per-metric read paths under v1/data.
     */
    public static final String allDataUrl = baseUrl + "v1/data/all";

    /**
     * Elder endpoints put the action before the resource, as in v1/remind/add/elder, unlike the
     * device paths, which put the resource first.
     */
    public static final String addElderRemindUrl = baseUrl + "v1/remind/add/elder";
    public static final String listElderRemindUrl = baseUrl + "v1/remind/list/elder";
    public static final String editElderRemindUrl = baseUrl + "v1/remind/edit/elder";
    public static final String deleteElderRemindUrl = baseUrl + "v1/remind/delete/elder";
    public static final String elderDayReportUrl = baseUrl + "v1/report/day/elder";
    public static final String elderWearInfoUrl = baseUrl + "v1/wear/info/elder";

    /**
     * Binding and relation endpoints follow the same action-then-elder layout. The last three
     * paths give a single segment or two before the trailing elder.
     */
    public static final String bindElderUrl = baseUrl + "v1/bind/elder";
    public static final String unbindElderUrl = baseUrl + "v1/unbind/elder";
    public static final String addElderRelationUrl = baseUrl + "v1/relation/add/elder";
    public static final String listElderRelationUrl = baseUrl + "v1/relation/list/elder";
    public static final String editElderRelationUrl = baseUrl + "v1/relation/edit/elder";
    public static final String deleteElderRelationUrl = baseUrl + "v1/relation/delete/elder";
    public static final String elderPositionUrl = baseUrl + "v1/position/elder";
    public static final String elderMessageAlertUrl = baseUrl + "v1/massege/alert/elder";
    public static final String elderEncourageUrl = baseUrl + "v1/health/encourage/elder";

}
