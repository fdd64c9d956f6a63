/*
 * Declares the health-device operations. Most calls return nothing and deliver their outcome to
 * the listener passed last, through a success method or through onError with a code and message.
 * Devices are named by a device_sn and device_no pair, while the Bluetooth calls take an address
 * instead. Only checkDeviceConnect and getSign answer directly. Every result the listeners carry
 * is a DataBean interface from the model package, so callers depend on interfaces rather than
 * concrete beans.
 */
package cn.jalvovio.lib;

import cn.jalvovio.lib.enums.DataTypeEnum;
import cn.jalvovio.lib.listeners.MiaoBindListener;
import cn.jalvovio.lib.listeners.MiaoCheckBindListener;
import cn.jalvovio.lib.listeners.MiaoConnectBleListener;
import cn.jalvovio.lib.listeners.MiaoDeviceListListener;
import cn.jalvovio.lib.listeners.MiaoDeviceTypeListener;
import cn.jalvovio.lib.listeners.MiaoQueryApiDataListener;
import cn.jalvovio.lib.listeners.MiaoRegisterListener;
import cn.jalvovio.lib.listeners.MiaoScanBleListener;
import cn.jalvovio.lib.listeners.MiaoUnBindAllListener;
import cn.jalvovio.lib.listeners.MiaoUnBindListener;
import cn.jalvovio.lib.listeners.MiaoUserDeviceListListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 健康设备接口：开放平台账号、设备绑定、数据查询与蓝牙连接。
 * 由 MiaoCoreApplication.getMiaoHealthManager() 返回。
 */
public interface MiaoHealth {
    void bindDevice(String device_sn, String device_no, MiaoBindListener bindListener);

    void checkDevice(String device_sn, String device_no, MiaoCheckBindListener listener);

    int checkDeviceConnect(String address);

    void disConnectAll();

    void fetchApiDeviceData(String device_sn, String device_no, long start_time, long end_time,
                            DataTypeEnum dataType, MiaoQueryApiDataListener dataLuistener);

    void fetchBLEConnect(String address, String device_sn, String device_no, HashMap options,
                         MiaoConnectBleListener listener);

    /**
     * nextPage selects the page. The reply is a DeviceListBean whose page_no, total and total_page
     * tell the caller whether to ask for another page.
     */
    void fetchDeviceList(long device_type_id, int nextPage, MiaoDeviceListListener devicesListener);

    void fetchDeviceTypeList(MiaoDeviceTypeListener deviceTypesListener);

    /**
     * Shares MiaoDeviceListListener with fetchDeviceList, so a search also reports a paged
     * DeviceListBean.
     */
    void fetchSearchDevice(long search_type, String search_data, MiaoDeviceListListener deviceListListener);

    void fetchUserDeviceList(int type, MiaoUserDeviceListListener miaoUserDeviceListListener);

    String getSign(JSONObject jsonObject);

    void registerUserIdentity(String open_id, MiaoRegisterListener registerListener);

    void scanBLEDevice(String deviceTypeName, String address, long timeout, MiaoScanBleListener listener);

    void stopScanBLEDevice();

    void unbindAllDevice(MiaoUnBindAllListener unBindAllListener);

    void unbindDevice(String device_sn, String devive_no, MiaoUnBindListener listener);
}
