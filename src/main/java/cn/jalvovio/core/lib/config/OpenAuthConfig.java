/*
 * Holds four credential strings (app id, secret, open id and access token) in static fields backed
 * by the SharedPreferences file MIAO_HEAL_SP. The setters write each field and commit it to
 * preferences. The getters return the field and, while it is empty, reload it from MIAO_HEAL_SP
 * through the application context when one is available.
 */
package cn.jalvovio.core.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.core.lib.MiaoCoreApplication;

public class OpenAuthConfig {

    /**
     * An empty string marks a value as not yet loaded, so a value stored as empty is looked up
     * again on every get.
     */
    private static String appId = "";
    private static String secret = "";
    private static String id = "";
    private static String accessToken = "";

    public static String getAppId(){
        // Without an application context, the empty field is returned unchanged.
        if (TextUtils.isEmpty(appId) && MiaoCoreApplication.getMiaoContext() != null)
            appId = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE).getString("miao_open_app_id", "");
        return appId;
    }

    /**
     * When preferences is null, the app's MIAO_HEAL_SP file is used instead; the getters only ever
     * read that file, so values committed to another preferences object are found again only while
     * the static field still holds them.
     */
    public static void setAppIdAndSecret(SharedPreferences preferences, String appid, String app_secret){
        appId = appid;
        secret = app_secret;
        Log.e("Constants", "MiaoCoreApplication.getMiaoContext() ===" + MiaoCoreApplication.getMiaoContext());
        if (preferences == null && MiaoCoreApplication.getMiaoContext() != null)
            preferences = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putString("miao_open_app_id", appId).putString("miao_open_secret", secret).commit();
        // Reads both keys back from MIAO_HEAL_SP and logs them, to show what was stored.
        if (MiaoCoreApplication.getMiaoContext() != null){
            String miao_open_app_id = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE).getString("miao_open_app_id", "");
            String miao_open_secret = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE).getString("miao_open_secret", "");
            Log.e("Constants", "miao_open_app_id ===" + miao_open_app_id);
            // 不输出密钥本身，只标明是否已保存
            Log.e("Constants", "miao_open_secret ===" + (TextUtils.isEmpty(miao_open_secret) ? "" : "***"));
        }
    }

    public static String getSecret(){
        if (TextUtils.isEmpty(secret) && MiaoCoreApplication.getMiaoContext() != null)
            secret = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE).getString("miao_open_secret", "");
        return secret;
    }

    /**
     * Same write path as setAppIdAndSecret, without the read-back logging.
     */
    public static void setIdAndToken(SharedPreferences preferences, String mid, String tokent){
        id = mid;
        accessToken = tokent;
        if (preferences == null && MiaoCoreApplication.getMiaoContext() != null)
            preferences = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putString("miao_open_id", mid).putString("miao_open_access_token", tokent).commit();
    }

    public static String getId(){
        if (TextUtils.isEmpty(id) && MiaoCoreApplication.getMiaoContext() != null)
            id = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE).getString("miao_open_id", "");
        return id;
    }

    public static String getAccessToken(){
        if (TextUtils.isEmpty(accessToken) && MiaoCoreApplication.getMiaoContext() != null)
            accessToken = MiaoCoreApplication.getMiaoContext().getSharedPreferences("MIAO_HEAL_SP", Context.MODE_PRIVATE).getString("miao_open_access_token", "");
        return accessToken;
    }
}
