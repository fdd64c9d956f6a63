/*
 * Serves as the SDK's single entry point. It forwards device, account and health-data requests to
 * ApiClient, drives Bluetooth scanning and connection through MiaoBleManager, and receives the
 * HTTP results of its own requests as the HttpCallback. Each request carries a numeric tag, and
 * onHttpResponseSuccess and onHttpResponseFail switch on that tag to parse the JSON reply and call
 * the matching listener. That listener comes either from the per-request dataListener argument or
 * from a field set by the latest bind, unbind, register or user-device-list call. Readings
 * arriving over Bluetooth go to the caller first and are then posted back to the server, with
 * temperature throttled and heart rates batched into a delayed upload on a main-thread Handler.
 * The SharedPreferences store comes from the first getInstance call with a non-null Context or
 * from initWithAppid, and the tag 10001 and 10002 handlers write to it.
 */
package cn.jalvovio.core.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jalvovio.core.lib.http.ApiClient;
import cn.jalvovio.core.lib.http.ApiUrls;
import cn.jalvovio.core.lib.api.http.HttpCallback;
import cn.jalvovio.core.lib.codec.HashIndex;
import cn.jalvovio.core.lib.codec.Logger;
import cn.jalvovio.core.lib.config.OpenAuthConfig;
import cn.jalvovio.core.lib.upgrade.PatchManager;
import cn.jalvovio.core.lib.model.AllDeviceDataBeanImpl;
import cn.jalvovio.core.lib.model.BindDeviceListBeanImpl;
import cn.jalvovio.core.lib.model.BloodGlucoseBeanImpl;
import cn.jalvovio.core.lib.model.BloodPressureBeanImpl;
import cn.jalvovio.core.lib.model.DeviceListBeanImpl;
import cn.jalvovio.core.lib.model.DeviceTypeBeanImpl;
import cn.jalvovio.core.lib.model.HeartBeanImpl;
import cn.jalvovio.core.lib.model.NetParameter;
import cn.jalvovio.core.lib.model.NetPostParameter;
import cn.jalvovio.core.lib.model.SPO2BeanImpl;
import cn.jalvovio.core.lib.model.SleepBeanImpl;
import cn.jalvovio.core.lib.model.SlimmingBeanImpl;
import cn.jalvovio.core.lib.model.SportBeanImpl;
import cn.jalvovio.core.lib.model.TemperatureBeanImpl;
import cn.jalvovio.core.lib.model.UserTokenBeanImpl;
import cn.jalvovio.lib.MiaoHealth;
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
import cn.jalvovio.lib.model.BindDeviceListBean;
import cn.jalvovio.lib.model.BloodGlucoseBean;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.lib.model.DataBean;
import cn.jalvovio.lib.model.HeartBean;
import cn.jalvovio.lib.model.SleepBean;
import cn.jalvovio.lib.model.SlimmingBean;
import cn.jalvovio.lib.model.Spo2Bean;
import cn.jalvovio.lib.model.SportBean;
import cn.jalvovio.lib.model.TemperatureBean;
import cn.jalvovio.lib.model.UserTokenBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the public MiaoHealth API and HttpCallback, so every ApiClient call here passes
 * this, and its reply comes back into onHttpResponseSuccess or onHttpResponseFail on the same
 * object.
 */
public class MiaoHealthImpl implements HttpCallback,MiaoHealth {
    /**
     * These four listeners live in single-slot fields that their request methods overwrite, so if
     * two such requests overlap, only the listener set last receives either reply.
     */
    private MiaoBindListener       miaoBindListener;
    private MiaoRegisterListener   miaoRegisterListener;
    private MiaoUnBindListener     miaoUnBindListener;
    private MiaoUserDeviceListListener miaoUserDeviceListListener;
    public  List<MiaoQueryApiDataListener> mapiListeners = new ArrayList<>();
    private Context        context;
    private SharedPreferences sharedPreferences;
    /**
     * Filled from SingletonHolder on the first getInstance call; the constructor is protected, so
     * outside callers reach the object through getInstance.
     */
    private static MiaoHealthImpl miaoHealthManager;
    /**
     * Last accepted time in milliseconds per data type, used by the temperature throttle and by
     * heart batching in fetchBLEConnect; a missing key means the next reading of that type is
     * accepted.
     */
    private              Map<DataTypeEnum,Long> cacheTimeMap = new HashMap<>();
    /**
     * Compared with a strict greater-than, so a temperature reading exactly 10000 ms after the
     * last upload is still skipped.
     */
    private int timeSpan=10*1000; //每十秒发送一次健康数据
    /**
     * Also used as the delay for HeartUploadTask, so a batch is sent 60000 ms after the heart
     * reading that opened it.
     */
    private int timeSpanHeart=60*1000;//心跳数据一分钟压一次
    /**
     * Heart readings collected since the last batch upload; fetchBLEConnect appends to it, and
     * HeartUploadTask sends it and then replaces it with a new empty array.
     */
    JSONArray heartData = new JSONArray();
    /**
     * Bound to the main Looper in the constructor, so HeartUploadTask runs on the main thread
     * whichever thread delivered the Bluetooth data.
     */
    private Handler handler;
    private Boolean isFirst = false;
    protected MiaoHealthImpl() {
        handler = new Handler(Looper.getMainLooper());
    }
    /**
     * Returns the holder's single instance. The Context and SharedPreferences are taken only while
     * miaoHealthManager is still null, so a Context passed later is ignored, and a first call with
     * null leaves sharedPreferences unset until initWithAppid runs.
     */
    protected static MiaoHealthImpl getInstance(Context context) {
        if (miaoHealthManager==null){
            miaoHealthManager = SingletonHolder.instance;
            miaoHealthManager.context = context;
            if(context != null)
                miaoHealthManager.sharedPreferences = context.getSharedPreferences("MIAO_HEAL_SP",
                        Context.MODE_PRIVATE);
        }
        return miaoHealthManager;
    }
    /**
     * The listener is stored before the request so that the tag 10007 handlers, success and
     * failure alike, can reach it; a second bindDevice call before the reply replaces it.
     */
    public void bindDevice(String device_sn, String device_no, MiaoBindListener bindListener){
        this.miaoBindListener = bindListener;
        ApiClient.getInstance().getDeviceInfo(device_sn,device_no,this);
    }
    /**
     * The listener is handed to ApiClient instead of being stored; the only handlers that cast to
     * MiaoCheckBindListener are those for tag 10005, which read it back from the callback
     * argument.
     */
    public void checkDevice(String device_sn, String device_no,MiaoCheckBindListener listener){
        ApiClient.getInstance().checkBind(device_sn,device_no,this, listener);
    }
    /**
     * Returns whatever MiaoBleManager reports for the index that HashIndex derives from the
     * address; the meaning of the int is decided there.
     */
    public int checkDeviceConnect(String address){
        return MiaoBleManager.getInstance(context).checkDeviceConnect(HashIndex.getIndex(address));
    }
    public void disConnectAll(){
        MiaoBleManager.getInstance(context).disConnected();
    }
    /**
     * Builds a GET request whose tag picks the parser in onHttpResponseSuccess. For example,
     * DATA_SLEEP gives tag 10019 and the sleep URL, and the reply is decoded, sorted and passed to
     * dataLuistener as DATA_SLEEP. A type with no branch, such as SEND_DATA_SPO2, leaves tag and
     * URL unset, but the request is still sent.
     */
    public void fetchApiDeviceData(String device_sn, String device_no, long start_time, long end_time,
                                   final DataTypeEnum  dataType,
                                   MiaoQueryApiDataListener dataLuistener){
        NetParameter netParameter = new NetParameter();
        netParameter.setDevice_no(device_no);
        netParameter.setDevice_sn(device_sn);
        netParameter.setStart_time(start_time);
        netParameter.setEnd_time(end_time);
        // Both this callback object and the caller's listener ride on the parameter, which is how
        // the reply later finds dataLuistener as the dataListener argument.
        netParameter.setOnHttpResponseListener(this);
        netParameter.setDataLuistener(dataLuistener);
        if(dataType == DataTypeEnum.DATA_BLOOD_GLUCOSE){
            netParameter.setTag(10010);
            netParameter.setUrl(ApiUrls.bloodGlucoseDataUrl);
        }else if(dataType==DataTypeEnum.DATA_BLOOD_PRESSURE){
            netParameter.setTag(10011);
            netParameter.setUrl(ApiUrls.bloodPressDataUrl);
        }else if(dataType==DataTypeEnum.DATA_TEMPERATURE){
            netParameter.setTag(10015);
            netParameter.setUrl(ApiUrls.temperatureDataUrl);
        }else if(dataType==DataTypeEnum.DATA_SLIMMING){
            netParameter.setTag(10013);
            netParameter.setUrl(ApiUrls.weightDataUrl);
        }else if(dataType==DataTypeEnum.DATA_SPORT){
            netParameter.setTag(10017);
            netParameter.setUrl(ApiUrls.sportDataUrl);
        }else if(dataType==DataTypeEnum.DATA_SLEEP){
            netParameter.setTag(10019);
            netParameter.setUrl(ApiUrls.sleepDataUrl);
        }else if(dataType==DataTypeEnum.DATA_HEART){
            netParameter.setTag(10021);
            netParameter.setUrl(ApiUrls.heartDataUrl);
        }else if(dataType==DataTypeEnum.DATA_SPO2){
            netParameter.setTag(10024);
            netParameter.setUrl(ApiUrls.bloodOxygenDataUrl);
        }else if(dataType==DataTypeEnum.DATA_ALL){
            netParameter.setTag(10025);
            netParameter.setUrl(ApiUrls.allDataUrl);
        }
        ApiClient.getInstance().sendGetRequest(netParameter);
    }

    /**
     * Connects through MiaoBleManager and wraps the caller's listener. Error, status and message
     * events pass straight through, while each data event is first given to the caller and then
     * turned into an upload whose tag and URL depend on the data type. The wrapper captures
     * device_sn and device_no and sends them with every upload from this connection; options is
     * passed on unchanged.
     */
    public void fetchBLEConnect(String address, final String device_sn, final String device_no, HashMap options,
                                final MiaoConnectBleListener listener){
        MiaoBleManager.getInstance(context).connectDevice(HashIndex.getIndex(address), device_no, options, new MiaoConnectBleListener() {

            @Override
            public void onBleDataErr() {
                listener.onBleDataErr();
            }

            @Override
            public void onBleStatusChange(int statusTag, String msg) {
                listener.onBleStatusChange(statusTag,msg);
            }

            @Override
            public void onBleDeviceMsg(int msgTag, String msg) {

                listener.onBleDeviceMsg(msgTag,msg);
            }

            // Runs once per reading. The caller's listener is called before any upload is built,
            // so upload handling never delays or changes what the caller receives.
            @Override
            public <T extends DataBean> void onBleDataResponse(DataTypeEnum dataType, T data) {
                Log.e("zhaolei","dataOk:"+data.toString());
                listener.onBleDataResponse(dataType,data);
                NetPostParameter netPostParameter	= new NetPostParameter();
                HashMap<String, Object> params 		= new HashMap<>();
                // Upload replies return to this object's callbacks, but none of the upload tags
                // set below has a case in the success switch, so a successful upload calls no
                // listener.
                netPostParameter.setOnHttpResponseListener(MiaoHealthImpl.this);
                params.put("device_sn",device_sn);
                // device_no is percent-encoded as UTF-8; if that throws, the one-argument encode,
                // which uses the platform default charset, is used instead.
                try {
                    params.put("device_no", URLEncoder.encode(device_no,"UTF-8"));
                } catch (Throwable e) {
                    e.printStackTrace();
                    params.put("device_no", URLEncoder.encode(device_no));
                }
                // Glucose sends measure_time only when it is non-zero, so a reading without a
                // device time goes up without that field; the other types put their time field in
                // unconditionally.
                if(dataType == DataTypeEnum.DATA_BLOOD_GLUCOSE){
                    BloodGlucoseBean bloodGlucoseBean = (BloodGlucoseBean)data;
                    params.put("glucose_value", bloodGlucoseBean.getGlucose_value());
                    long measure_time = bloodGlucoseBean.getMeasure_time();
                    if (measure_time!=0){
                        params.put("measure_time",measure_time);
                    }
                    netPostParameter.setParams(params);
                    netPostParameter.setTag(10009);
                    netPostParameter.setUrl(ApiUrls.bloodGlucoseUploadUrl);
                }else if(dataType==DataTypeEnum.DATA_BLOOD_PRESSURE){
                    // The cast is to the Impl class, so data for this type must be a
                    // BloodPressureBeanImpl, not just any bean of the interface type, or the cast
                    // throws; the temperature, slimming, sport, sleep, heart and SpO2 branches
                    // cast the same way.
                    BloodPressureBeanImpl bloodPressureBean = (BloodPressureBeanImpl)data;
                    params.put("heart_rate", bloodPressureBean.getHeart_rate());
                    params.put("high_press", bloodPressureBean.getHigh_press());
                    params.put("low_press", bloodPressureBean.getLow_press());
                    params.put("measure_time", bloodPressureBean.getMeasure_time());
                    netPostParameter.setParams(params);
                    netPostParameter.setTag(10012);
                    netPostParameter.setUrl(ApiUrls.bloodPressUploadUrl);
                }else if(dataType==DataTypeEnum.DATA_TEMPERATURE){
                    TemperatureBeanImpl temperatureBean = (TemperatureBeanImpl)data;
                    params.put("temperature", temperatureBean.getTemperature());
                    params.put("measure_time", temperatureBean.getMeasure_time());
                    netPostParameter.setParams(params);
                    netPostParameter.setTag(10016);
                    netPostParameter.setUrl(ApiUrls.temperatureUploadUrl);
                }else if(dataType==DataTypeEnum.DATA_SLIMMING){
                    SlimmingBeanImpl slimmingBean = (SlimmingBeanImpl)data;
                    params.put("weight", slimmingBean.getWeight());
                    params.put("fat_ratio", slimmingBean.getFat_ratio());
                    params.put("muscle", slimmingBean.getMuscle());
                    params.put("bone_mass", slimmingBean.getBone_mass());
                    params.put("metabolism", slimmingBean.getMetabolism());
                    params.put("moisture", slimmingBean.getMoisture());
                    params.put("fat_scale", slimmingBean.getFat_scale());
                    params.put("measure_time", slimmingBean.getMeasure_time());
                    params.put("bmi", slimmingBean.getBmi());
                    netPostParameter.setParams(params);
                    netPostParameter.setTag(10014);
                    // The URL is set only when getOperationType() is non-zero. A reading without
                    // one (a settling weight) is not sent below.
                    if(slimmingBean.getOperationType()!=0){
                        netPostParameter.setUrl(ApiUrls.weightUploadUrl);
                    }
                }else if(dataType==DataTypeEnum.DATA_SPORT){
                    SportBeanImpl sportBean = (SportBeanImpl)data;
                    params.put("steps", sportBean.getSteps());
                    params.put("distance", sportBean.getDistance());
                    params.put("calories", sportBean.getCalories());
                    params.put("date_time", sportBean.getDate_time());
                    netPostParameter.setParams(params);
                    netPostParameter.setTag(10018);
                    netPostParameter.setUrl(ApiUrls.sportUploadUrl);
                }else if(dataType==DataTypeEnum.DATA_SLEEP){
                    SleepBeanImpl sleepBean = (SleepBeanImpl)data;
                    params.put("duration", sleepBean.getDuration());
                    params.put("effect_duration", sleepBean.getEffect_duration());
                    params.put("date_time", sleepBean.getDate_time());
                    params.put("deep_time", sleepBean.getDeep_time());
                    params.put("light_time", sleepBean.getLight_time());
                    netPostParameter.setParams(params);
                    netPostParameter.setTag(10020);
                    netPostParameter.setUrl(ApiUrls.sleepUploadUrl);
                }else if(dataType==DataTypeEnum.DATA_HEART){
                    // Opens a batch when no heart reading has been accepted yet or when more than
                    // 60000 ms have passed since the last batch opened: the time is stored and a
                    // HeartUploadTask is posted to run 60000 ms later. Example: readings at 0 s,
                    // 30 s and 59 s all land in one batch sent at 60 s, and a reading at 61 s
                    // opens the next batch, sent at 121 s.
                    if ( (cacheTimeMap.get(dataType) == null || System.currentTimeMillis() - cacheTimeMap.get(dataType) > timeSpanHeart)){
                        cacheTimeMap.put(dataType, System.currentTimeMillis());
                        // The task keeps this reading's parameter object and params map, so the
                        // whole batch is sent with the device_sn and device_no captured by the
                        // connection that opened it.
                        handler.postDelayed(new HeartUploadTask(netPostParameter, params), timeSpanHeart);
                    }
                    // Every heart reading, including the one that opened a batch, is appended as a
                    // value and time pair; no heart reading is uploaded on its own.
                    HeartBeanImpl heartBean = (HeartBeanImpl)data;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("value",heartBean.getHeart_rate());
                        json.put("time", heartBean.getMeasure_time());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    heartData.put(json);
                }else if(dataType==DataTypeEnum.DATA_SPO2){
                    // 实时血氧数据不上传
                }else if(dataType==DataTypeEnum.SEND_DATA_SPO2){
                    // measure_time is the phone's clock at the moment of upload, not a time taken
                    // from the bean.
                    SPO2BeanImpl spo2Bean=(SPO2BeanImpl)data;
                    params.put("blood_oxygen", spo2Bean.getBlood_oxygen());
                    params.put("heart_rate", spo2Bean.getHeart_rate());
                    params.put("measure_time", System.currentTimeMillis());
                    netPostParameter.setParams(params);
                    netPostParameter.setTag(10023);
                    netPostParameter.setUrl(ApiUrls.bloodOxygenUploadUrl);
                }
                // Temperature is sent only from this branch, at most once per window. Example with
                // timeSpan 10000: readings at 0 s, 5 s and 11 s send the first and the third,
                // because 5000 is not above 10000 and 11000 is.
                if (DataTypeEnum.DATA_TEMPERATURE==dataType){
                    //温度最多每十秒上传一次
                    if ((cacheTimeMap.get(dataType) == null || System.currentTimeMillis() - cacheTimeMap.get(dataType) > timeSpan)){
                        cacheTimeMap.put(dataType, System.currentTimeMillis());
                        ApiClient.getInstance().sendPostRequest(netPostParameter);
                    }
                }else if(DataTypeEnum.DATA_HEART!=dataType&&DataTypeEnum.DATA_SPO2!=dataType&&netPostParameter.getUrl()!=null){
                    ApiClient.getInstance().sendPostRequest(netPostParameter);
                }
            }
        });
    }
    /**
     * The listener is handed to ApiClient instead of being stored, so replies reach it through the
     * dataListener argument and overlapping requests do not replace each other's listener.
     */
    public void fetchDeviceList(long device_type_id, int nextPage, MiaoDeviceListListener devicesListener) {
        ApiClient.getInstance().getDevicesByType(device_type_id,nextPage,this,devicesListener);
    }
    /**
     * Like fetchDeviceList, the listener comes back with the reply; the tag 10003 handlers read it
     * as a MiaoDeviceTypeListener.
     */
    public void fetchDeviceTypeList( MiaoDeviceTypeListener deviceTypesListener){
        ApiClient.getInstance().getDeviceTypes(this,deviceTypesListener);
    }
    /**
     * The search reply arrives as a plain array; the tag 10026 handler wraps it as a one-page
     * device list before calling a MiaoDeviceListListener.
     */
    public void fetchSearchDevice(long search_type, String search_data, MiaoDeviceListListener deviceListListener) {
        ApiClient.getInstance().searchDevices(search_type,search_data,this,deviceListListener);
    }
    /**
     * The listener is stored in a field, so the tag 10006 handlers use the one from the most
     * recent call; type is passed to ApiClient.getPage unchanged.
     */
    public void fetchUserDeviceList(int type,MiaoUserDeviceListListener miaoUserDeviceListListener){
        this.miaoUserDeviceListListener=miaoUserDeviceListListener;
        ApiClient.getInstance().getPage(type,this);
    }
    /**
     * Delegates signing to ApiClient.encodeJson; nothing here changes the JSON first.
     */
    public String getSign(JSONObject jsonObject){
        return  ApiClient.getInstance().encodeJson(jsonObject);
    }
    /**
     * Replaces any Context and SharedPreferences that getInstance set, stores the app credentials
     * in that store through OpenAuthConfig, and only then requests account info, so the request
     * runs after the credentials are saved.
     */
    protected  void initWithAppid(Context context,String app_id,String app_secret){
        this.context = context;
        sharedPreferences  = context.getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE);
        OpenAuthConfig.setAppIdAndSecret(sharedPreferences,app_id,app_secret);
        ApiClient.getInstance().getAccountInfo(this);
    }

    /**
     * Retries need no handling here; the callback is left empty.
     */
    @Override
    public void onHttpResponseReTry(int tag, int reTryIndex, int reason, int retryCount) {

    }

    /**
     * obj is expected to be a JSONObject whose response string holds the server reply. A reply
     * with status 200 is parsed by the branch for its tag, and any other status goes to
     * onHttpResponseFail with that status as reason. Any exception while parsing, such as a wrong
     * cast or a missing key, is caught below and reported as a failure with reason 2.
     */
    @Override
    public void onHttpResponseSuccess(int tag, int ret, Object obj, Object dataListener) {
        try {
            JSONObject jsonObject = (JSONObject) obj;
            // getString throws when the response key is missing, and the catch then reports the
            // request as failed.
            String response = jsonObject.getString("response");
            // 登录响应含 access_token，不写入日志
            boolean loggable = tag != 10002;
            if (loggable) {
                Logger.info("responseString", "responseString=======" + response);
            }
            JSONObject dataJson = new JSONObject(response);
            if (loggable) {
                Logger.info("responseString", "dataJson=======" + dataJson);
            }
            // The status is logged even for tag 10002, because the number carries no token.
            int status = dataJson.getInt("status");
            Logger.info("responseString", "status=======" + status);
            if (status == 200) {
                // One Gson instance per reply; list replies are read through TypeToken into the
                // Impl classes and then handed to listeners typed by the bean interfaces.
                Gson gson = new Gson();
                switch (tag) {
                    // When usingUpdata is false, using is set to 0 with commit, which writes
                    // synchronously; when it is true, the nested updata object goes to
                    // PatchManager as a JSON string. A missing key makes getBoolean throw, and the
                    // catch reports the failure.
                    case 10001:
                        JSONObject dataJson2 = dataJson.getJSONObject("data");
                        boolean using = dataJson2.getBoolean("usingUpdata");
                        if (!using) {
                            sharedPreferences.edit().putInt("using", 0).commit();
                        }else{
                            PatchManager.getInstance(context).handleUpgradeInfo(dataJson2.getJSONObject(
                                    "updata").toString());
                        }
                        break;
                    case 10002:// 获取用户相关
                        // open_id and access_token are stored through OpenAuthConfig before
                        // onSuccess is called, and the register listener is optional.
                        UserTokenBean userTokenBean = gson.fromJson(String.valueOf(dataJson.getJSONObject("data")),
                                UserTokenBeanImpl.class);
                        OpenAuthConfig.setIdAndToken(sharedPreferences, userTokenBean.getOpen_id(),
                                userTokenBean.getAccess_token());
                        if(miaoRegisterListener!=null){
                            miaoRegisterListener.onSuccess();
                        }
                        break;
                    // The data array is read as a list of DeviceTypeBeanImpl and passed to the
                    // listener that came with the request.
                    case 10003:
                        if(dataListener!=null){
                            MiaoDeviceTypeListener devicesListener =(MiaoDeviceTypeListener)dataListener;
                            if(devicesListener!=null){
                                devicesListener.onDeviceTyapeResponse(gson.fromJson(dataJson.
                                                getJSONArray("data").toString(),
                                        new TypeToken<List<DeviceTypeBeanImpl>>() {
                                        }.getType()));
                            }
                        }
                        break;
                    case 10004:
                        if(dataListener!=null){
                            MiaoDeviceListListener devicesListener =(MiaoDeviceListListener)dataListener;
                            if(devicesListener!=null){
                                // The data object, paging fields included, is read as one
                                // DeviceListBeanImpl.
                                devicesListener.onDeviceLisResponse(gson.fromJson(String.valueOf(dataJson.
                                        getJSONObject("data")), DeviceListBeanImpl.class));
                            }
                        }

                        break;
                    // The check-bind listener receives the nested data.status, not the outer 200.
                    case 10005:
                        JSONObject jsonObject2 = dataJson.getJSONObject("data");
                        int status2 = jsonObject2.getInt("status");
                        if (dataListener!=null){
                            MiaoCheckBindListener checkBindListener=(MiaoCheckBindListener)dataListener;
                            if(checkBindListener!=null){
                                checkBindListener.onCheckBindRespone(status2);
                            }
                        }
                        break;
                    // Uses the field set by fetchUserDeviceList; if no listener was set, the data
                    // object is not parsed at all.
                    case 10006:
                        if(miaoUserDeviceListListener!=null){
                            BindDeviceListBean bindDeviceListBean=gson.fromJson(dataJson.getJSONObject("data").toString(),
                                    BindDeviceListBeanImpl.class);
                            miaoUserDeviceListListener.onUserDeviceListResponse(bindDeviceListBean);
                        }
                        break;
                    case 10007:
                        // A data object containing device_no counts as a successful bind; without
                        // it, the bind listener gets code 40120 and a fixed message.
                        JSONObject bindJson =dataJson.getJSONObject("data");
                        if(bindJson.has("device_no")){
                            String device_no = bindJson.getString("device_no");
                            if(miaoBindListener!=null){
                                miaoBindListener.onBindDeviceSuccess(device_no);
                            }
                        }else{
                            if(miaoBindListener!=null){
                                miaoBindListener.onError(40120,
                                        "\u8bbe\u5907\u5df2\u7ecf\u88ab\u5176\u4ed6\u7528\u6237\u7ed1\u5b9a");
                            }
                        }
                        break;
                    // The nested data.status goes to the listener stored by unbindDevice.
                    case 10008:
                        JSONObject jsonObject3=dataJson.getJSONObject("data");
                        int status3=jsonObject3.getInt("status");
                        if(miaoUnBindListener!=null){
                            miaoUnBindListener.onUnBindResponse(status3);
                        }
                        break;

                    // Each entry describes one device, with device_sn, device_no, data_source and
                    // a data array of records. Each record's functional_id picks the bean to
                    // build, and every bean gets the entry's three identifiers. Records are added
                    // in server order and are not sorted, unlike the single-type replies.
                    case 10025:
                        JSONArray dataList = dataJson.getJSONArray("data");
                        AllDeviceDataBeanImpl  allDeviceDataBean = new AllDeviceDataBeanImpl();
                        // The aggregate is created and initialised before the loop, so it is
                        // delivered even when the reply holds no entries.
                        allDeviceDataBean.init();
                        for (int j = 0; j< dataList.length() ; j++){
                            JSONObject json =  dataList.optJSONObject(j);
                            // optJSONArray gives null when an entry has no data array;
                            // data.length() then throws, and the outer catch reports the whole
                            // reply as a failure.
                            JSONArray data = json.optJSONArray("data");
                            String device_sn = json.optString("device_sn");
                            String device_no = json.optString("device_no");
                            String data_source = json.optString("data_source");
                            for (int k = 0 ;  k < data.length(); k++){
                                JSONObject json2 =  data.optJSONObject(k);
                                // The ids handled are 1 sport, 2 sleep, 3 blood pressure, 4
                                // glucose, 5 temperature, 7 slimming, 8 heart and 9 SpO2; a record
                                // with any other id is skipped without error.
                                switch (json2.optInt("functional_id"))
                                {
                                    case 1:
                                        SportBeanImpl sportBean = new SportBeanImpl();
                                        sportBean.setCalories(json2.optDouble("calories"));
                                        sportBean.setDistance( json2.optDouble("distance"));
                                        sportBean.setDate_time( json2.optString("date_time"));
                                        sportBean.setSteps(json2.optInt("steps"));
                                        sportBean.setData_source(data_source);
                                        sportBean.setDevice_sn(device_sn);
                                        sportBean.setDevice_no(device_no);
                                        allDeviceDataBean.addSport(sportBean);
                                        break;
                                    // A blood pressure record also yields a heart bean with the
                                    // same time and heart_rate, so the heart list collects rates
                                    // from ids 3, 8 and 9.
                                    case 3:
                                        BloodPressureBeanImpl  bloodPressureBean = new BloodPressureBeanImpl();
                                        bloodPressureBean.setData_source(data_source);
                                        bloodPressureBean.setMeasure_time(json2.optLong("measure_time"));
                                        bloodPressureBean.setHigh_press(json2.optInt("high_press"));
                                        bloodPressureBean.setLow_press(json2.optInt("low_press"));
                                        bloodPressureBean.setHeart_rate(json2.optInt("heart_rate"));
                                        bloodPressureBean.setDevice_sn(device_sn);
                                        bloodPressureBean.setDevice_no(device_no);
                                        allDeviceDataBean.addBlood_press(bloodPressureBean);
                                        HeartBeanImpl  heartBeanb = new HeartBeanImpl();
                                        heartBeanb.setData_source(data_source);
                                        heartBeanb.setMeasure_time(json2.optLong("measure_time"));
                                        heartBeanb.setHeart_rate(json2.optInt("heart_rate"));
                                        heartBeanb.setDevice_sn(device_sn);
                                        heartBeanb.setDevice_no(device_no);
                                        allDeviceDataBean.addHeart(heartBeanb);
                                        break;
                                    case 4:
                                        BloodGlucoseBeanImpl bloodGlucoseBean = new BloodGlucoseBeanImpl();
                                        bloodGlucoseBean.setData_source(data_source);
                                        bloodGlucoseBean.setMeasure_time(json2.optLong("measure_time"));

                                        // glucose_value is read as text and parsed; a missing or
                                        // non-numeric value throws NumberFormatException, which is
                                        // caught, leaving the bean's default while level and the
                                        // identifiers are still set.
                                        try {
                                            bloodGlucoseBean.setGlucose_value(Float.parseFloat(json2.optString("glucose_value")));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        bloodGlucoseBean.setLevel(json2.optInt("level"));
                                        bloodGlucoseBean.setDevice_sn(device_sn);
                                        bloodGlucoseBean.setDevice_no(device_no);
                                        allDeviceDataBean.addBlood_glcose(bloodGlucoseBean);
                                        break;
                                    case 7:
                                        SlimmingBeanImpl bodyFatBean = new SlimmingBeanImpl();
                                        bodyFatBean.setData_source(data_source);
                                        bodyFatBean.setMeasure_time(json2.optLong("measure_time"));
                                        // All six parses share one try, so the first failure skips
                                        // the rest. Example: a non-numeric bone_mass leaves
                                        // bone_mass, fat_ratio, muscle, moisture and metabolism
                                        // unset, while bmi keeps its parsed value.
                                        try {
                                            bodyFatBean.setBmi(Float.parseFloat(json2.optString("bmi")));
                                            bodyFatBean.setBone_mass(Float.parseFloat(json2.optString("bone_mass")));
                                            bodyFatBean.setFat_ratio(Float.parseFloat(json2.optString("fat_ratio")));
                                            bodyFatBean.setMuscle(Float.parseFloat(json2.optString("muscle")));
                                            bodyFatBean.setMoisture(Float.parseFloat(json2.optString("moisture")));
                                            bodyFatBean.setMetabolism(Float.parseFloat(json2.optString("metabolism")));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        // fat_scale and weight are read with optInt and optDouble
                                        // outside the try, so they are set even when a parse above
                                        // failed.
                                        bodyFatBean.setFat_scale(json2.optInt("fat_scale"));
                                        bodyFatBean.setWeight(json2.optDouble("weight"));
                                        bodyFatBean.setDevice_sn(device_sn);
                                        bodyFatBean.setDevice_no(device_no);
                                        allDeviceDataBean.addSlimming(bodyFatBean);
                                        break;
                                    case 8:
                                        HeartBeanImpl  heartBean = new HeartBeanImpl();
                                        heartBean.setData_source(data_source);
                                        heartBean.setMeasure_time(json2.optLong("measure_time"));
                                        heartBean.setHeart_rate(json2.optInt("heart_rate"));
                                        heartBean.setDevice_sn(device_sn);
                                        heartBean.setDevice_no(device_no);
                                        allDeviceDataBean.addHeart(heartBean);
                                        break;
                                    case 9:
                                        SPO2BeanImpl  spo2Bean = new SPO2BeanImpl();
                                        spo2Bean.setData_source(data_source);
                                        spo2Bean.setMeasure_time(json2.optLong("measure_time"));
                                        spo2Bean.setHeart_rate(json2.optInt("heart_rate"));
                                        spo2Bean.setBlood_oxygen(json2.optInt("blood_oxygen"));
                                        spo2Bean.setDevice_sn(device_sn);
                                        spo2Bean.setDevice_no(device_no);
                                        allDeviceDataBean.addSpo2(spo2Bean);
                                        //同时添加其中的心率数据
                                        HeartBeanImpl  heartSpo2 = new HeartBeanImpl();
                                        heartSpo2.setData_source(data_source);
                                        heartSpo2.setMeasure_time(json2.optLong("measure_time"));
                                        heartSpo2.setHeart_rate(json2.optInt("heart_rate"));
                                        heartSpo2.setDevice_sn(device_sn);
                                        heartSpo2.setDevice_no(device_no);
                                        allDeviceDataBean.addHeart(heartSpo2);
                                        break;
                                    case 2:
                                        // Sleep records carry both a date_time string and a
                                        // numeric measure_time, and both are copied.
                                        SleepBeanImpl sleepBean = new SleepBeanImpl();
                                        sleepBean.setData_source(data_source);
                                        sleepBean.setDate_time(json2.optString("date_time"));
                                        sleepBean.setDuration(json2.optInt("duration"));
                                        sleepBean.setEffect_duration(json2.optInt("effect_duration"));
                                        sleepBean.setMeasure_time(json2.optLong("measure_time"));
                                        sleepBean.setDevice_sn(device_sn);
                                        sleepBean.setDevice_no(device_no);
                                        allDeviceDataBean.addSleep(sleepBean);
                                        break;
                                    case 5:
                                        TemperatureBeanImpl  temperatureBean = new TemperatureBeanImpl();
                                        temperatureBean.setData_source(data_source);
                                        temperatureBean.setMeasure_time(json2.optLong("measure_time"));
                                        // Parsed the same way as glucose_value, so a bad
                                        // temperature leaves the default while level is still set.
                                        try {
                                            temperatureBean.setTemperature(Float.parseFloat(json2.optString("temperature")));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                        temperatureBean.setLevel( json2.optInt("level"));
                                        temperatureBean.setDevice_sn(device_sn);
                                        temperatureBean.setDevice_no(device_no);
                                        allDeviceDataBean.addTtemperatureBean(temperatureBean);
                                        break;
                                }
                            }
                        }
                        // The aggregate is delivered as the only element of a list tagged
                        // DATA_ALL, even when no record matched a known id.
                        MiaoQueryApiDataListener  listener = (MiaoQueryApiDataListener)dataListener;
                        if(listener!=null){
                            ArrayList list = new ArrayList<>();
                            list.add(allDeviceDataBean);
                            listener.onApiDataResponse(DataTypeEnum.DATA_ALL,list);
                        }
                        break;
                    case 10010:
                        MiaoQueryApiDataListener  bloodGlucoseListener = (MiaoQueryApiDataListener)dataListener;
                        if(bloodGlucoseListener!=null){
                            // For a List TypeToken, Gson builds an ArrayList, which is what makes
                            // the assignment to an ArrayList variable hold; the list is then
                            // sorted before delivery.
                            ArrayList<BloodGlucoseBean>  bloodGlucoseBeen =gson.fromJson(dataJson.getJSONArray("data").toString(),
                                    new TypeToken<List<BloodGlucoseBeanImpl>>() {
                                    }.getType());
                            //排序
                            Collections.sort(bloodGlucoseBeen, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareMeasureTime((BloodGlucoseBean) lhs, (BloodGlucoseBean) rhs);
                                }
                                public int compareMeasureTime(BloodGlucoseBean lhs,BloodGlucoseBean rhs){
                                    return (lhs.getMeasure_time()+"").compareTo(rhs.getMeasure_time()+"");
                                }
                            });
                            bloodGlucoseListener.onApiDataResponse(DataTypeEnum.DATA_BLOOD_GLUCOSE,bloodGlucoseBeen);
                        }
                        break;
                    case 10011://查询api服务器血压数据
                        MiaoQueryApiDataListener bloodPressListener = (MiaoQueryApiDataListener)dataListener;
                        if(bloodPressListener!=null){
                            // Same decode, sort and deliver sequence as glucose, with
                            // BloodPressureBeanImpl as the element type.
                            ArrayList<BloodPressureBean> bloodPressBeen =gson.fromJson(dataJson.getJSONArray("data").toString(),
                                    new TypeToken<List<BloodPressureBeanImpl>>() {
                                    }.getType());
                            //排序
                            Collections.sort(bloodPressBeen, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareMeasureTime((BloodPressureBean) lhs, (BloodPressureBean) rhs);
                                }
                                public int compareMeasureTime(BloodPressureBean lhs,BloodPressureBean rhs){
                                    return (lhs.getMeasure_time()+"").compareTo(rhs.getMeasure_time()+"");
                                }
                            });
                            bloodPressListener.onApiDataResponse(DataTypeEnum.DATA_BLOOD_PRESSURE,bloodPressBeen);

                        }
                        break;
                    case 10038:
                        // summary_rst from the data object goes to the MiaoUnBindAllListener that
                        // came with the request.
                        JSONObject unbind_all_json=dataJson.getJSONObject("data");
                        int summary_rst=unbind_all_json.getInt("summary_rst");
                        if(dataListener!=null){
                            MiaoUnBindAllListener listener1 =(MiaoUnBindAllListener)dataListener;
                            if(listener1!=null){
                                listener1.onUnBindResponse(summary_rst);
                            }
                        }
                        break;
                    case 10015://查询api服务器体温数据
                        MiaoQueryApiDataListener  temperatureDataListener =(MiaoQueryApiDataListener)dataListener;
                        if(temperatureDataListener!=null){
                            // Temperature replies use the same top-level data array and
                            // measure_time ordering as glucose.
                            ArrayList<TemperatureBean> temperatureBeen =gson.fromJson(dataJson.getJSONArray("data").toString(),
                                    new TypeToken<List<TemperatureBeanImpl>>() {
                                    }.getType());
                            //排序
                            Collections.sort(temperatureBeen, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareMeasureTime((TemperatureBean) lhs, (TemperatureBean) rhs);
                                }
                                public int compareMeasureTime(TemperatureBean lhs,TemperatureBean rhs){
                                    return (lhs.getMeasure_time()+"").compareTo(rhs.getMeasure_time()+"");
                                }
                            });
                            temperatureDataListener.onApiDataResponse(DataTypeEnum.DATA_TEMPERATURE,temperatureBeen);
                        }
                        break;
                    case 10013://查询api服务器减脂数据
                        MiaoQueryApiDataListener bodyFatDataListener = (MiaoQueryApiDataListener)dataListener;
                        if(bodyFatDataListener!=null){
                            // Slimming replies follow the same pattern, delivered as
                            // DATA_SLIMMING.
                            ArrayList<SlimmingBean> bodyFatBeen =gson.fromJson(dataJson.getJSONArray("data").toString(),
                                    new TypeToken<List<SlimmingBeanImpl>>() {
                                    }.getType());
                            //排序
                            Collections.sort(bodyFatBeen, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareMeasureTime((SlimmingBean) lhs, (SlimmingBean) rhs);
                                }
                                public int compareMeasureTime(SlimmingBean lhs,SlimmingBean rhs){
                                    return (lhs.getMeasure_time()+"").compareTo(rhs.getMeasure_time()+"");
                                }
                            });
                            bodyFatDataListener.onApiDataResponse(DataTypeEnum.DATA_SLIMMING,bodyFatBeen);
                        }
                        break;
                    case 10017: //查询api服务器运动数据
                        MiaoQueryApiDataListener sportDataListener = (MiaoQueryApiDataListener)dataListener;

                        if(sportDataListener!=null){
                            // Sport records sort by their date_time strings with compareTo, so a
                            // record with a null date_time throws, and the catch reports the reply
                            // as a failure.
                            ArrayList<SportBean> sportBeen =gson.fromJson(dataJson.getJSONArray("data").toString(),
                                    new TypeToken<List<SportBeanImpl>>() {
                                    }.getType());
                            //排序
                            Collections.sort(sportBeen, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareDateTime((SportBean) lhs, (SportBean) rhs);
                                }
                                public int compareDateTime(SportBean lhs,SportBean rhs){
                                    return lhs.getDate_time().compareTo(rhs.getDate_time());
                                }
                            });
                            sportDataListener.onApiDataResponse(DataTypeEnum.DATA_SPORT,sportBeen);
                        }
                        break;
                    case 10021: //查询api服务器心率数据

                        MiaoQueryApiDataListener heartDataListener =(MiaoQueryApiDataListener) dataListener;
                        if(heartDataListener!=null){
                            // Heart replies nest the list one level deeper, in data.data; when
                            // that inner array is absent, the listener still gets DATA_HEART with
                            // an empty list, not an error.
                            JSONObject heartObject = dataJson.getJSONObject("data");
                            if(heartObject.has("data")) {
                                    ArrayList<HeartBean> heartBeen = gson.fromJson(heartObject.getJSONArray("data").toString(),
                                            new TypeToken<List<HeartBeanImpl>>() {
                                            }.getType());
                                //排序
                                Collections.sort(heartBeen, new Comparator() {
                                    @Override
                                    public int compare(Object lhs, Object rhs) {
                                        return compareMeasureTime((HeartBean) lhs, (HeartBean) rhs);
                                    }

                                    public int compareMeasureTime(HeartBean lhs, HeartBean rhs) {
                                        return (lhs.getMeasure_time() + "").compareTo(rhs.getMeasure_time() + "");
                                    }
                                });
                                heartDataListener.onApiDataResponse(DataTypeEnum.DATA_HEART, heartBeen);
                            }else{
                                ArrayList list = new ArrayList<>();
                                heartDataListener.onApiDataResponse(DataTypeEnum.DATA_HEART,list);
                            }
                        }
                        break;
                    case 10019://查询api服务器睡眠数据

                        MiaoQueryApiDataListener sleepDataListener = (MiaoQueryApiDataListener)dataListener;
                        if(sleepDataListener!=null){
                            // Sleep replies are read from the top-level data array and ordered by
                            // measure_time, not by date_time as sport is.
                            ArrayList<SleepBean> sleepBeen = gson.fromJson(dataJson.getJSONArray("data").toString(),
                                    new TypeToken<List<SleepBeanImpl>>() {
                                    }.getType());
                            //排序
                            Collections.sort(sleepBeen, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareMeasureTime((SleepBean) lhs, (SleepBean) rhs);
                                }
                                public int compareMeasureTime(SleepBean lhs,SleepBean rhs){
                                    return (lhs.getMeasure_time()+"").compareTo(rhs.getMeasure_time()+"");
                                }
                            });
                            sleepDataListener.onApiDataResponse(DataTypeEnum.DATA_SLEEP,sleepBeen);
                        }
                        break;
                    case 10024:// 查询api服务器Spo2数据
                        MiaoQueryApiDataListener spo2DataListener = (MiaoQueryApiDataListener)dataListener;
                        if(spo2DataListener!=null){
                            // SpO2 replies use the same top-level data array as glucose;
                            // onHttpResponseFail has no case for 10024, so its errors reach the
                            // listener through the default branch.
                            ArrayList<Spo2Bean> spo2Bean = gson.fromJson(dataJson.getJSONArray("data").toString(),
                                    new TypeToken<List<SPO2BeanImpl>>() {
                                    }.getType());
                            //排序
                            Collections.sort(spo2Bean, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareMeasureTime((Spo2Bean) lhs, (Spo2Bean) rhs);
                                }
                                public int compareMeasureTime(Spo2Bean lhs,Spo2Bean rhs){
                                    return (lhs.getMeasure_time()+"").compareTo(rhs.getMeasure_time()+"");
                                }
                            });
                            spo2DataListener.onApiDataResponse(DataTypeEnum.DATA_SPO2,spo2Bean);
                        }
                        break;
                    case 10026:// 搜索设备，结果按单页设备列表返回
                        if(dataListener!=null){
                            MiaoDeviceListListener searchListener = (MiaoDeviceListListener)dataListener;
                            if(searchListener!=null){
                                // The plain data array is wrapped in an object with page_no,
                                // page_size, total and total_page all set to 1, whatever the array
                                // length, so that it can be read as a DeviceListBeanImpl.
                                JSONObject searchJson = new JSONObject();
                                searchJson.put("data", dataJson.getJSONArray("data"));
                                searchJson.put("page_no", 1);
                                searchJson.put("page_size", 1);
                                searchJson.put("total", 1);
                                searchJson.put("total_page", 1);
                                searchListener.onDeviceLisResponse(gson.fromJson(String.valueOf(searchJson),
                                        DeviceListBeanImpl.class));
                            }
                        }
                        break;
                }
            } else {
                // Any status other than 200 reaches the failure path with the body's status as
                // reason and its msg; a body lacking msg throws here and is reported through the
                // catch instead.
                onHttpResponseFail(tag, ret, status, dataJson.getString("msg"), dataListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Reason 2 marks a local parsing failure; the message joins a marker taken from the
            // current stack frame with the exception text, for example a ClassCastException when
            // obj is not a JSONObject.
            onHttpResponseFail(tag,ret,2,"http:"+new Throwable().getStackTrace()[0].getLineNumber()+":"+e.toString(),dataListener);
        }
    }

    /**
     * Routes a failure to the listener for its tag: it reads the listener from a field for the
     * register, user-device-list, bind and unbind tags, and from obj for the others. Tags 10001
     * and 10009 are dropped without a callback.
     */
    @Override
    public void onHttpResponseFail(int tag, int ret, int reason, String msg, Object obj) {
        switch (tag) {
            case 10001:
            case 10009:

                break;
            case 10002:
                if(miaoRegisterListener!=null){
                    miaoRegisterListener.onError(reason,msg);
                }
                break;
            case 10003:
                if (obj!=null){
                    MiaoDeviceTypeListener devicesListener =(MiaoDeviceTypeListener)obj;
                    if(devicesListener!=null){
                        devicesListener.onError(reason,msg);
                    }
                }

                break;
            case 10004:
                if (obj!=null) {
                    MiaoDeviceListListener devicesListener = (MiaoDeviceListListener)obj;
                    if(devicesListener!=null){
                        devicesListener.onError(reason,msg);
                    }
                }
                break;
            case 10005:
                if (obj!=null){
                    MiaoCheckBindListener checkBindListener=(MiaoCheckBindListener)obj;
                    if(checkBindListener!=null){
                        checkBindListener.onError(reason,msg);
                    }
                }
                break;
            case 10006:
                if(miaoUserDeviceListListener!=null){
                    miaoUserDeviceListListener.onError(reason,msg);
                }
                break;
            case 10007:
                if(miaoBindListener!=null){
                    miaoBindListener.onError(reason,msg);
                }
                break;
            case 10008:
                if(miaoUnBindListener!=null){
                    miaoUnBindListener.onError(reason,msg);
                }
                break;

            // The data-query tags listed here fall through to one block that casts obj to
            // MiaoQueryApiDataListener and reports the error; a null obj calls nothing.
            case 10025:

            case 10010:

            case 10011://查询api服务器血压数据

            case 10015://查询api服务器体温数据

            case 10013://查询api服务器减脂数据

            case 10017: //查询api服务器运动数据

            case 10021: //查询api服务器心率数据

            case 10019://查询api服务器睡眠数据
            {
                MiaoQueryApiDataListener  temperatureDataListener =(MiaoQueryApiDataListener)obj;
                if(temperatureDataListener!=null){
                    temperatureDataListener.onError(reason,msg);
                }
            }
          break;
            case 10038:
                if (obj!=null){
                    MiaoUnBindAllListener listener =(MiaoUnBindAllListener)obj;
                    if(listener!=null){
                        listener.onError(reason,msg);
                    }
                }
                break;
            case 10026:
                if (obj!=null) {
                    MiaoDeviceListListener listener = (MiaoDeviceListListener) obj;
                    if (listener != null) {
                        listener.onError(reason, msg);
                    }
                }
            break;
            // Any other tag, including 10024 and upload tags such as 10012, lands here and is
            // treated as a data-query failure; a null obj means no listener is called.
            default:
            {
                MiaoQueryApiDataListener dataListener = (MiaoQueryApiDataListener)obj;
                if(dataListener!=null){
                    dataListener.onError(reason,msg);
                }
            }
            break;

        }
    }
    //sdk客户注册
    public void registerUserIdentity(String open_id,MiaoRegisterListener registerListener){
        // Stored before the request so that the tag 10002 handlers, which also save the returned
        // token, can notify it; a later call replaces it.
        this.miaoRegisterListener = registerListener;
        ApiClient.getInstance().getUserInfo(open_id,this);
    }
    //扫描蓝牙设备
    public void scanBLEDevice(String deviceTypeName,String address,long timeout,MiaoScanBleListener listener){
        // deviceTypeName is turned into the scan index through HashIndex, and timeout and listener
        // go to MiaoBleManager unchanged.
        MiaoBleManager.getInstance(context).scanBluetooth(HashIndex.getIndex(deviceTypeName),timeout,listener);
    }
    //停止扫描
    public void stopScanBLEDevice(){
        MiaoBleManager.getInstance(context).stopScan();
    }

    /**
     * The listener is handed to ApiClient instead of being stored; the only handlers that cast to
     * MiaoUnBindAllListener are those for tag 10038.
     */
    public void unbindAllDevice( final MiaoUnBindAllListener unBindAllListener){
        ApiClient.getInstance().unbindAll(this,unBindAllListener);
    }

    public void unbindDevice(String device_sn,String devive_no,MiaoUnBindListener listener){
        // Kept in a field that the tag 10008 handlers read, so only the latest unbind listener is
        // notified.
        this.miaoUnBindListener = listener;
        ApiClient.getInstance().unbindDevice(device_sn,devive_no,this);
    }

    //延时上传累积的心率数据
    public class HeartUploadTask implements Runnable {
        /**
         * Both objects are shared with the data event that opened the batch, and run modifies them
         * before sending.
         */
        NetPostParameter netPostParameter;
        HashMap<String, Object> params;

        public HeartUploadTask(NetPostParameter netPostParameter, HashMap<String, Object> params) {
            this.netPostParameter = netPostParameter;
            this.params = params;
        }

        /**
         * Sets the heart upload tag and URL and attaches the current heartData array. An empty
         * batch is dropped; otherwise it is posted and heartData is replaced by a new array, so
         * readings that arrive afterwards start the next batch instead of joining the one already
         * handed over.
         */
        @Override
        public void run() {
            netPostParameter.setTag(10022);
            netPostParameter.setUrl(ApiUrls.heartUploadUrl);
            // heartData is read when the task runs, not when it was posted, so it holds every
            // reading appended since the batch opened.
            params.put("heart",heartData);
            netPostParameter.setParams(params);
            if(heartData.length()==0){
                return;
            }
                Log.e("zhaolei","心跳数据上传");
                ApiClient.getInstance().sendPostRequest(netPostParameter);
                heartData = new JSONArray();
        }
    }
    /**
     * Holder idiom: the JVM creates the instance once, thread-safely, when SingletonHolder is
     * first accessed from getInstance.
     */
    private static class SingletonHolder {
        private static MiaoHealthImpl instance = new MiaoHealthImpl();
    }
}
