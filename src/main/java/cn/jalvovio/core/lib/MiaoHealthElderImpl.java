/*
 * Exposes elder-care device operations (family reminders, daily reports, wear records, binding,
 * contacts, position, alerts and encouragement) as asynchronous HTTP calls. Each public operation
 * fills a NetPostParameter with the device identifiers, a numeric request tag, an endpoint from
 * ApiUrls, a parameter map and the caller's listener, then hands it to the shared ApiClient as a
 * GET or POST. The client reports back through onHttpResponseSuccess or onHttpResponseFail on this
 * same object and passes the request tag and the listener along. Those two methods switch on the
 * tag to pick the listener type to cast to, parse the body, and call it with a per-operation
 * result code.
 */
package cn.jalvovio.core.lib;

import android.content.Context;

import cn.jalvovio.core.lib.http.ApiClient;
import cn.jalvovio.core.lib.http.ApiUrls;
import cn.jalvovio.core.lib.api.http.HttpCallback;
import cn.jalvovio.core.lib.model.ElderAlertBeanImpl;
import cn.jalvovio.core.lib.model.ElderAlertsListBeanImpl;
import cn.jalvovio.core.lib.model.ElderContactBeanImpl;
import cn.jalvovio.core.lib.model.ElderContactsListBeanImpl;
import cn.jalvovio.core.lib.model.ElderDailyPaperImpl;
import cn.jalvovio.core.lib.model.ElderFamilyImpl;
import cn.jalvovio.core.lib.model.ElderFamilyListImpl;
import cn.jalvovio.core.lib.model.ElderPositionBeanImpl;
import cn.jalvovio.core.lib.model.ElderPositionsListBeanImpl;
import cn.jalvovio.core.lib.model.ElderWearInfoImpl;
import cn.jalvovio.core.lib.model.ElderWearInfoListImpl;
import cn.jalvovio.core.lib.model.NetPostParameter;
import cn.jalvovio.lib.MiaoHealthElder;
import cn.jalvovio.lib.listeners.MiaoBindListener;
import cn.jalvovio.lib.listeners.MiaoElderDataLinstener;
import cn.jalvovio.lib.listeners.MiaoElderLinstener;
import cn.jalvovio.lib.listeners.MiaoUnBindListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as both the operation API and the HTTP callback for every request it sends, so
 * the request tag is the only thing that tells responses apart; each tag set below must keep a
 * matching case in both callback switches.
 */
public class MiaoHealthElderImpl implements HttpCallback, MiaoHealthElder {
    /**
     * Stays null until the first getInstance call, and after that it always points at the holder's
     * single instance.
     */
    private static MiaoHealthElderImpl miaoHealthElderManager;
    /**
     * Set only on the first getInstance call; later calls pass a context that is ignored. No shown
     * method reads it.
     */
    private Context context;

    /**
     * The nested holder class is initialised when getInstance first touches it, so the instance is
     * built lazily on first use.
     */
    private static class InstanceHolder {
        private static MiaoHealthElderImpl instance = new MiaoHealthElderImpl();
    }

    /**
     * Protected so that only this package and subclasses can create instances; other callers go
     * through getInstance.
     */
    protected MiaoHealthElderImpl() {
    }

    /**
     * The first call stores the given context and returns the holder's instance. Every later call
     * returns that same object, whatever context it passes.
     */
    protected static MiaoHealthElderImpl getInstance(Context context) {
        if (null == miaoHealthElderManager) {
            miaoHealthElderManager = InstanceHolder.instance;
            miaoHealthElderManager.context = context;
        }
        return miaoHealthElderManager;
    }


    /**
     * Posts a new family reminder. The server's reply reaches the listener as onStatus(10001,
     * data.status), or as onError(10001, ...) when the request fails.
     */
    @Override
    public void addFamilyReminder(String hardDevKey, String app_id, String start_at, String start_time, int remind_type, int repeat_type, String content, MiaoElderLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        // The caller's app_id becomes device_no and hardDevKey becomes device_sn. Every method in
        // this class pairs them the same way, so swapping the arguments sends the wrong
        // identifiers.
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        // The tag chooses the case in onHttpResponseSuccess and onHttpResponseFail. Tags are not
        // in call order, for example 10024 is the list request and 10025 is the edit.
        netParameter.setTag(10023);
        netParameter.setUrl(ApiUrls.addElderRemindUrl);
        // The HTTP listener is this object, and the caller's listener only travels inside the
        // parameter until the response comes back. It is later cast to MiaoElderLinstener, so
        // passing a listener of another type breaks the cast.
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("start_at", start_at);
        params.put("start_time", start_time);
        params.put("remind_type", remind_type);
        params.put("repeat_type", repeat_type);
        params.put("content", content);
        netParameter.setParams(params);
        // Sent as a POST with the device identifiers; the response comes back asynchronously
        // through this object's callbacks.
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Has the same fields as addFamilyReminder plus remind_id, which picks the reminder to change;
     * the reply is reported with code 10002.
     */
    @Override
    public void updateFamilyRemind(String hardDevKey, String app_id, int remind_id, String start_at, String start_time, int remind_type, int repeat_type, String content, MiaoElderLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10025);
        netParameter.setUrl(ApiUrls.editElderRemindUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("remind_id", remind_id);
        params.put("start_at", start_at);
        params.put("start_time", start_time);
        params.put("remind_type", remind_type);
        params.put("repeat_type", repeat_type);
        params.put("content", content);
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Sends only remind_id. On success the listener gets code 10003, and data.status is read
     * strictly, so a reply without it is turned into a failure.
     */
    @Override
    public void deleteFamilyRemind(String hardDevKey, String app_id, int remind_id, MiaoElderLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10026);
        netParameter.setUrl(ApiUrls.deleteElderRemindUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("remind_id", remind_id);
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Uses a GET with an empty parameter map, so only the device identifiers pick the data. The
     * reply is delivered as an ElderFamilyListImpl with code 10004.
     */
    @Override
    public void getFamilyReminderList(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10024);
        netParameter.setUrl(ApiUrls.listElderRemindUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();

        netParameter.setParams(params);
        ApiClient.getInstance().sendGetWithDevice(netParameter);
    }

    /**
     * Asks for the report of one day. The report_day string is passed as given, and the reply
     * object becomes an ElderDailyPaperImpl with code 10005.
     */
    @Override
    public void getDailyPaper(String hardDevKey, String app_id, String report_day, MiaoElderDataLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10027);
        netParameter.setUrl(ApiUrls.elderDayReportUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("report_day", report_day);
        netParameter.setParams(params);
        ApiClient.getInstance().sendGetWithDevice(netParameter);
    }

    /**
     * Wear records for the day in wear_day are returned as an ElderWearInfoListImpl with code
     * 10006.
     */
    @Override
    public void getWearInfo(String hardDevKey, String app_id, String wear_day, MiaoElderDataLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10028);
        netParameter.setUrl(ApiUrls.elderWearInfoUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("wear_day", wear_day);
        netParameter.setParams(params);
        ApiClient.getInstance().sendGetWithDevice(netParameter);
    }

    /**
     * Posts the name, nickname and mobile to bind the device. A MiaoBindListener gets the server's
     * data.status as a string on success.
     */
    @Override
    public void bindDevice(String hardDevKey, String app_id, String name, String nickname, String mobile, MiaoBindListener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10029);
        netParameter.setUrl(ApiUrls.bindElderUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("nickname", nickname);
        params.put("mobile", mobile);
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Posts an empty map, so the device identifiers alone choose what to unbind. The reply's
     * integer status goes to onUnBindResponse.
     */
    @Override
    public void unbindDevice(String hardDevKey, String app_id, MiaoUnBindListener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10030);
        netParameter.setUrl(ApiUrls.unbindElderUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Adds a contact by name and mobile. Success is reported as onStatus(10006, ...), the same
     * code the wear-info query uses, so a listener shared by both calls cannot tell them apart by
     * code.
     */
    @Override
    public void addEdlerContact(String hardDevKey, String app_id, String name, String mobile, MiaoElderLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10031);
        netParameter.setUrl(ApiUrls.addElderRelationUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        params.put("mobile", mobile);
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Fetches the contact list with a GET. The reply is wrapped in an ElderContactsListBeanImpl
     * with code 10007.
     */
    @Override
    public void getEdlerContacts(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10032);
        netParameter.setUrl(ApiUrls.listElderRelationUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        netParameter.setParams(params);
        ApiClient.getInstance().sendGetWithDevice(netParameter);
    }

    /**
     * relation_id picks the contact whose name and mobile are replaced; the reply is reported with
     * code 10008.
     */
    @Override
    public void updateEdlerContact(String hardDevKey, String app_id, int relation_id, String name, String mobile, MiaoElderLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10033);
        netParameter.setUrl(ApiUrls.editElderRelationUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("relation_id", relation_id);
        params.put("name", name);
        params.put("mobile", mobile);
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Deletes the contact given by relation_id; both success and failure use code 10012.
     */
    @Override
    public void deleteEdlerContact(String hardDevKey, String app_id, int relation_id, MiaoElderLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10034);
        netParameter.setUrl(ApiUrls.deleteElderRelationUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("relation_id", relation_id);
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }

    /**
     * Takes no extra parameters. The data array becomes an ElderPositionsListBeanImpl, delivered
     * with code 10009.
     */
    @Override
    public void getElderPosition(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10035);
        netParameter.setUrl(ApiUrls.elderPositionUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        netParameter.setParams(params);
        ApiClient.getInstance().sendGetWithDevice(netParameter);
    }

    /**
     * Alerts for the device come back as an ElderAlertsListBeanImpl with code 10010.
     */
    @Override
    public void getElderAlert(String hardDevKey, String app_id, MiaoElderDataLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10036);
        netParameter.setUrl(ApiUrls.elderMessageAlertUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        netParameter.setParams(params);
        ApiClient.getInstance().sendGetWithDevice(netParameter);
    }

    /**
     * The caller's device_operate value goes to the server under the key "type"; the reply is
     * reported with code 10011.
     */
    @Override
    public void EncourageElder(String hardDevKey, String app_id, int device_operate, MiaoElderLinstener dataLinstener) {
        NetPostParameter netParameter = new NetPostParameter();
        netParameter.setDevice_no(app_id);
        netParameter.setDevice_sn(hardDevKey);
        netParameter.setTag(10037);
        netParameter.setUrl(ApiUrls.elderEncourageUrl);
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataListener(dataLinstener);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", device_operate);
        netParameter.setParams(params);
        ApiClient.getInstance().sendPostWithDevice(netParameter);
    }


    // urlTag is the tag set on the request; a body status of 200 means success
    @Override
    public void onHttpResponseSuccess(int urlTag, int dataTag, Object response, Object listener) {
        // The response must be a JSONObject whose "response" entry is a string holding another
        // JSON document, so the body is parsed twice. For example,
        // {"response":"{\"status\":200,\"data\":{\"status\":1}}"} with tag 10023 ends in
        // onStatus(10001, 1). Any exception on the way, from a failed cast, a missing key or a
        // Gson error, goes to the catch below.
        try {
            String responseString = ((JSONObject) response).getString("response");
            JSONObject jsonObjectResult = new JSONObject(responseString);
            // getInt throws when "status" is missing or not a number, so such a body is reported
            // through the catch block and never reaches the non-200 branch.
            int status = jsonObjectResult.getInt("status");
            if (200 == status) {
                Gson gson = new Gson();
                // Each request tag maps to a fixed listener code: 10023 to 10001, 10025 to 10002,
                // 10026 to 10003, 10024 to 10004, 10027 to 10005, 10028 and 10031 to 10006, 10032
                // to 10007, 10033 to 10008, 10034 to 10012, 10035 to 10009, 10036 to 10010 and
                // 10037 to 10011. Tags that have no case are dropped without a call.
                switch (urlTag) {
                    case 10023:
                        MiaoElderLinstener elderStatusLinstener = (MiaoElderLinstener) listener;
                        if (null != elderStatusLinstener) {
                            // optInt gives 0 when data has no "status", so a listener cannot tell
                            // a missing status from a real 0. The getJSONObject("data") call still
                            // throws if data itself is absent or is not an object.
                            elderStatusLinstener.onStatus(10001, jsonObjectResult.getJSONObject("data").optInt("status"));
                        }
                        break;
                    case 10025:
                        MiaoElderLinstener elderStatusLinstener1 = (MiaoElderLinstener) listener;
                        if (null != elderStatusLinstener1) {
                            elderStatusLinstener1.onStatus(10002, jsonObjectResult.getJSONObject("data").optInt("status"));
                        }
                        break;
                    case 10026:
                        MiaoElderLinstener elderStatusLinstener2 = (MiaoElderLinstener) listener;
                        if (null != elderStatusLinstener2) {
                            // Unlike its neighbours, this case uses getInt, so a data object
                            // without "status" throws and the listener gets onError with code 2
                            // rather than onStatus.
                            elderStatusLinstener2.onStatus(10003, jsonObjectResult.getJSONObject("data").getInt("status"));
                        }
                        break;
                    case 10024:
                        MiaoElderDataLinstener elderStatusLinstener11 = (MiaoElderDataLinstener) listener;
                        if (null != elderStatusLinstener11) {
                            // Gson builds the list from the data array. An empty array gives an
                            // empty list, and data that is not an array makes getJSONArray throw
                            // before Gson runs.
                            ArrayList<ElderFamilyImpl> reuslt = gson.fromJson(jsonObjectResult.getJSONArray("data").toString(), new TypeToken<List<ElderFamilyImpl>>() {
                            }.getType());
                            ElderFamilyListImpl familyListBean = new ElderFamilyListImpl();
                            familyListBean.setData(reuslt);
                            elderStatusLinstener11.onElderDataResponse(10004, familyListBean);
                        }
                        break;
                    case 10027:
                        MiaoElderDataLinstener elderStatusLinstener3 = (MiaoElderDataLinstener) listener;
                        if (null != elderStatusLinstener3) {
                            // The data object is mapped field by field onto ElderDailyPaperImpl;
                            // JSON keys with no matching field are skipped by Gson.
                            ElderDailyPaperImpl dailyPaperBean = gson.fromJson(jsonObjectResult.getJSONObject("data").toString(), ElderDailyPaperImpl.class);
                            elderStatusLinstener3.onElderDataResponse(10005, dailyPaperBean);
                        }
                        break;
                    case 10028:
                        MiaoElderDataLinstener elderStatusLinstener4 = (MiaoElderDataLinstener) listener;
                        if (null != elderStatusLinstener4) {
                            // The TypeToken keeps the element type, so Gson creates
                            // ElderWearInfoImpl entries rather than generic maps.
                            ArrayList<ElderWearInfoImpl> wearResult = gson.fromJson(jsonObjectResult.getJSONArray("data").toString(), new TypeToken<List<ElderWearInfoImpl>>() {
                            }.getType());
                            ElderWearInfoListImpl WearListBean = new ElderWearInfoListImpl();
                            WearListBean.setData(wearResult);
                            elderStatusLinstener4.onElderDataResponse(10006, WearListBean);
                        }
                        break;
                    case 10029:
                        MiaoBindListener bindListener = (MiaoBindListener) listener;
                        if (null != bindListener) {
                            JSONObject jsonObjectSms = jsonObjectResult.getJSONObject("data");
                            // A status-200 reply whose data has no "status" key counts as a failed
                            // bind. onError then receives the outer status, 200, and a fixed
                            // message instead of a server message.
                            if (jsonObjectSms.has("status")) {
                                // getString turns a numeric status into its text form, so the
                                // listener always gets a String.
                                String result = jsonObjectSms.getString("status");
                                if (null != bindListener) {
                                    bindListener.onBindDeviceSuccess(result);
                                }
                            } else {
                                if (null != bindListener) {
                                    bindListener.onError(status,"绑定失败");
                                }
                            }
                        }
                        break;
                    case 10030:
                        MiaoUnBindListener unbindListener = (MiaoUnBindListener) listener;
                        if (null != unbindListener) {
                            JSONObject jsonObject1 = jsonObjectResult.getJSONObject("data");
                            // Read with getInt, so a data object without a numeric status ends in
                            // the catch block and becomes onError(2, ...) on the unbind listener.
                            int unbindResult = jsonObject1.getInt("status");
                            if (null != unbindListener) {
                                unbindListener.onUnBindResponse(unbindResult);
                            }
                        }
                        break;
                    case 10031:
                        MiaoElderLinstener elderStatusLinstener5 = (MiaoElderLinstener) listener;
                        if (null != elderStatusLinstener5) {
                            // Uses code 10006, the same code as the wear-info result, so the code
                            // alone does not tell which request finished.
                            elderStatusLinstener5.onStatus(10006, jsonObjectResult.getJSONObject("data").optInt("status"));
                        }
                        break;
                    case 10032:
                        MiaoElderDataLinstener elderContactsLinstener = (MiaoElderDataLinstener) listener;
                        if (null != elderContactsLinstener) {
                            // The contact array is converted to JSON text and handed to Gson; the
                            // bean takes the resulting list through setElderContactsBeen.
                            JSONArray jsonArray = jsonObjectResult.getJSONArray("data");
                            ElderContactsListBeanImpl elderContactsListBean = new ElderContactsListBeanImpl();
                            ArrayList<ElderContactBeanImpl> elderContactBeenArrayList
                                    = gson.fromJson(jsonArray.toString(), new TypeToken<List<ElderContactBeanImpl>>() {
                            }.getType());
                            elderContactsListBean.setElderContactsBeen(elderContactBeenArrayList);
                            elderContactsLinstener.onElderDataResponse(10007, elderContactsListBean);
                        }
                        break;
                    case 10033:
                        MiaoElderLinstener editContactListener = (MiaoElderLinstener) listener;
                        if (null != editContactListener) {
                            // The default 0 from optInt is passed on as a status just like a real
                            // value.
                            editContactListener.onStatus(10008, jsonObjectResult.getJSONObject("data").optInt("status"));
                        }
                        break;
                    case 10034:
                        MiaoElderLinstener deleteContactListener = (MiaoElderLinstener) listener;
                        if (null != deleteContactListener) {
                            deleteContactListener.onStatus(10012, jsonObjectResult.getJSONObject("data").optInt("status"));
                        }
                        break;
                    case 10035:
                        MiaoElderDataLinstener elderStatusLinstener6 = (MiaoElderDataLinstener) listener;
                        if (null != elderStatusLinstener6) {
                            // Positions follow the same array, Gson list and wrapper bean steps as
                            // contacts and alerts, only with different bean types and code 10009.
                            JSONArray positionJsonArray = jsonObjectResult.getJSONArray("data");
                            ElderPositionsListBeanImpl elderPositionsListBean = new ElderPositionsListBeanImpl();
                            ArrayList<ElderPositionBeanImpl> elderPositionBeanArrayList
                                    = gson.fromJson(positionJsonArray.toString(), new TypeToken<List<ElderPositionBeanImpl>>() {
                            }.getType());
                            elderPositionsListBean.setElderPositionBeanArrayList(elderPositionBeanArrayList);
                            elderStatusLinstener6.onElderDataResponse(10009, elderPositionsListBean);
                        }
                        break;
                    case 10036:
                        MiaoElderDataLinstener elderStatusLinstener7 = (MiaoElderDataLinstener) listener;
                        if (null != elderStatusLinstener7) {
                            // An alert reply with data set to null or to an object throws here and
                            // is reported as a code 2 error instead of an empty list.
                            JSONArray alertJsonArray = jsonObjectResult.getJSONArray("data");
                            ElderAlertsListBeanImpl elderAlertsListBean = new ElderAlertsListBeanImpl();
                            ArrayList<ElderAlertBeanImpl> elderAlertBeanArrayList
                                    = gson.fromJson(alertJsonArray.toString(), new TypeToken<List<ElderAlertBeanImpl>>() {
                            }.getType());
                            elderAlertsListBean.setElderAlertBeanArrayList(elderAlertBeanArrayList);
                            elderStatusLinstener7.onElderDataResponse(10010, elderAlertsListBean);
                        }
                        break;
                    case 10037:
                        MiaoElderLinstener elderStatusLinstener8 = (MiaoElderLinstener) listener;
                        if (null != elderStatusLinstener8) {
                            elderStatusLinstener8.onStatus(10011, jsonObjectResult.getJSONObject("data").optInt("status"));
                        }
                    // The 10037 case has no break, so it runs on into default, which only breaks,
                    // and no further listener call happens.
                    default:
                        break;
                }
            } else {
                // Any status other than 200 is passed to the failure path with the server's "msg".
                // If "msg" is missing, getString throws and the catch reports code 2.
                onHttpResponseFail(urlTag, dataTag, status, jsonObjectResult.getString("msg"), listener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Every caught error is reported with code 2 and a message made of "http:", a line
            // number and the exception text. The line number comes from a Throwable created on
            // this line, so it gives this statement's position and not the position of the failing
            // call.
            onHttpResponseFail(urlTag, dataTag, 2, "http:" + new Throwable().getStackTrace()[0].getLineNumber() + ":" + e.toString(), listener);
        }

    }

    /**
     * Reached either from the client or from onHttpResponseSuccess. It uses the same tag-to-code
     * table as the success path, and the reminder and elder listeners get onError(code, errorcode,
     * errmsg).
     */
    @Override
    public void onHttpResponseFail(int urlTag, int dataTag, int errorcode, String errmsg, Object listener) {
        switch (urlTag) {
            case 10023:
                MiaoElderLinstener addRemindListener = (MiaoElderLinstener) listener;
                if (null != addRemindListener) {
                    addRemindListener.onError(10001, errorcode, errmsg);
                }
                break;
            case 10025:
                MiaoElderLinstener editRemindListener = (MiaoElderLinstener) listener;
                if (null != editRemindListener) {
                    editRemindListener.onError(10002, errorcode, errmsg);
                }
                break;
            case 10024:
                MiaoElderDataLinstener remindListListener = (MiaoElderDataLinstener) listener;
                if (null != remindListListener) {
                    remindListListener.onError(10004, errorcode, errmsg);
                }
                break;
            case 10026:
                MiaoElderLinstener deleteRemindListener = (MiaoElderLinstener) listener;
                if (null != deleteRemindListener) {
                    deleteRemindListener.onError(10003, errorcode, errmsg);
                }
                break;
            case 10027:
                MiaoElderDataLinstener dailyPaperListener = (MiaoElderDataLinstener) listener;
                if (null != dailyPaperListener) {
                    dailyPaperListener.onError(10005, errorcode, errmsg);
                }
                break;
            case 10028:
                MiaoElderDataLinstener wearInfoListener = (MiaoElderDataLinstener) listener;
                if (null != wearInfoListener) {
                    wearInfoListener.onError(10006, errorcode, errmsg);
                }
                break;
            case 10029:
                MiaoBindListener bindListener = (MiaoBindListener) listener;
                if (null != bindListener) {
                    // Bind and unbind listeners get only the error code and message, with no
                    // operation code, because each of them serves a single request type.
                    bindListener.onError(errorcode, errmsg);
                }
                break;
            case 10030:
                MiaoUnBindListener unbindListener = (MiaoUnBindListener) listener;
                if (null != unbindListener) {
                    unbindListener.onError(errorcode, errmsg);
                }
                break;
            case 10031:
                MiaoElderLinstener addContactListener = (MiaoElderLinstener) listener;
                if (null != addContactListener) {
                    addContactListener.onError(10006, errorcode, errmsg);
                }
                break;
            case 10032:
                MiaoElderDataLinstener contactsListener = (MiaoElderDataLinstener) listener;
                if (null != contactsListener) {
                    contactsListener.onError(10007, errorcode, errmsg);
                }
                break;
            case 10033:
                MiaoElderLinstener editContactListener = (MiaoElderLinstener) listener;
                if (null != editContactListener) {
                    editContactListener.onError(10008, errorcode, errmsg);
                }
                break;
            case 10034:
                MiaoElderLinstener deleteContactListener = (MiaoElderLinstener) listener;
                if (null != deleteContactListener) {
                    deleteContactListener.onError(10012, errorcode, errmsg);
                }
                break;
            case 10035:
                MiaoElderDataLinstener positionListener = (MiaoElderDataLinstener) listener;
                if (null != positionListener) {
                    positionListener.onError(10009, errorcode, errmsg);
                }
                break;
            case 10036:
                MiaoElderDataLinstener alertListener = (MiaoElderDataLinstener) listener;
                if (null != alertListener) {
                    alertListener.onError(10010, errorcode, errmsg);
                }
                break;
            case 10037:
                MiaoElderLinstener encourageListener = (MiaoElderLinstener) listener;
                if (null != encourageListener) {
                    // Like the success switch, case 10037 runs into default, which does nothing
                    // more.
                    encourageListener.onError(10011, errorcode, errmsg);
                }
            default:

                break;
        }
    }

    /**
     * Retry notices from the client are not passed on, so listeners learn only of the final
     * success or failure.
     */
    @Override
    public void onHttpResponseReTry(int urlTag, int dataTag, int errorcode, int retryCount) {

    }

}
