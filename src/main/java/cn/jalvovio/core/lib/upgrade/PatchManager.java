/*
 * Takes upgrade-package JSON, decides whether it needs downloading, fetches it with HttpTask into
 * a per-version plugin path, and on an MD5 match saves it and its version code in preferences as
 * the package in use. handleUpgradeInfo starts the flow, startDownload stores the package in a
 * field, and the job 20001 success callback reads that field, so a newer download replaces the
 * package being checked. Failure and retry callbacks do nothing.
 */
package cn.jalvovio.core.lib.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jalvovio.core.lib.codec.FileUtils;
import cn.jalvovio.core.lib.api.http.HttpCallback;
import cn.jalvovio.core.lib.api.http.HttpTask;
import cn.jalvovio.core.lib.model.UploadPackageBeanImpl;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级管理器
 * 负责下载升级包并进行管理
 */
public class PatchManager implements HttpCallback{
    private final String logTag = getClass().getSimpleName();
    private Context context;
    private SharedPreferences preferences;
    private UploadPackageBeanImpl upgradePackage;
    private static PatchManager instance;
    private PatchManager(Context context) {
        this.context=context;
        preferences=context.getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE);
    }

    /**
     * Lazily created once; a context passed on later calls is ignored.
     */
    public static PatchManager getInstance(Context context) {
        if(instance==null){
            instance= new PatchManager(context);
        }
        return instance;
    }

    @Override
    public void onHttpResponseFail(int jobid, int number, int status, String msg, Object obj) {

    }

    @Override
    public void onHttpResponseReTry(int jobid, int number, int size, int maxRetryCount) {

    }

    @Override
    public void onHttpResponseSuccess(int jobid, int status, Object object, Object obj) {
        // 20001: 升级包下载任务
        if(jobid==20001){
            try {
                JSONObject json=(JSONObject)object;
                // The download result carries the saved file's path under "response".
                String filepath=json.getString("response");
                upgradePackage.setFilePath(filepath);
                String md5=FileUtils.computeMd5(new File(filepath)).toLowerCase();
                Log.e(logTag, "onHttpResponseSuccess: "+upgradePackage.getMd5()+" "+md5);
                // On a mismatch nothing is saved, so "using" keeps its earlier value.
                if(upgradePackage.getMd5().equals(md5)){
                    // 校验通过
                    upgradePackage.saveJson(preferences);
                    // handleUpgradeInfo compares against this value, so the same version is not
                    // fetched again.
                    preferences.edit().putInt("using", upgradePackage.getVersionCode()).commit();
                    Log.e(logTag, "onHttpResponseSuccess: 将使用新升级包"+upgradePackage.getVersionCode());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return;
    }

    /** 开始下载升级包
     * @param upgrades 需要下载的升级包
     */
    private void startDownload(UploadPackageBeanImpl upgrades){
        upgradePackage=upgrades;
        // Version 3 with name "1.2" saves to plugins/3/upload1.2.
        String pluginPath=FileUtils.getPluginPath(context,upgrades.getVersionCode(),"upload"+upgrades.getVersionName());
        HttpTask task=new HttpTask(20001, upgrades.getDownloadUrl(), pluginPath, this, false);
        task.execute();
    }

    /**
     * 解析升级信息，版本号与当前版本及在用的升级包都不同时下载升级包
     * @param jsonStr
     */
    public void handleUpgradeInfo(String jsonStr) {
        UploadPackageBeanImpl upgradePackage=new UploadPackageBeanImpl();
        upgradePackage.init(jsonStr);
        // Downloads only when the version code is neither 6 nor the stored "using" value, which is
        // 0 if none is saved; with "using" 7, version 8 downloads and version 7 does not.
        if (6 != upgradePackage.getVersionCode() && preferences.getInt("using", 0) != upgradePackage.getVersionCode()) {
            startDownload(upgradePackage);
        }
    }


}
