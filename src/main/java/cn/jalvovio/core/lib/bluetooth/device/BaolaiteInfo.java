/*
 * Replaces the parser of the BaolaiteSPO2HInfo device it extends with a temperature-only one that
 * returns null for every other frame instead of deferring to the parent.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宝莱特体温计。厂家体温协议仓库中没有，沿用同厂家 BaolaiteSPO2HInfo 的服务
 * (FFE0 / FFE1 通知，蓝牙名 BLT)；帧取最简单的格式：AA 温度高位 温度低位，
 * 温度单位 0.1℃ (AA 01 6D = 36.5℃)。
 */
public class BaolaiteInfo extends BaolaiteSPO2HInfo {

    public BaolaiteInfo(Context context) {
        this(context, null);
    }

    public BaolaiteInfo(Context context, MMBluetooth btHelper) {
        super(context, btHelper);
    }

    @Override
    public String parse(int UUID_TYPE, String data) {
        String[] s = data.split(" ");
        // Only a notification (type 4) that starts with AA and has at least two more tokens is
        // parsed; any extra tokens are ignored.
        if (UUID_TYPE == 4 && s.length >= 3 && "AA".equals(s[0])) {
            JSONObject object = new JSONObject();
            try {
                object.put("deviceType", 5);
                // Divides by 10.0 to keep the tenth: for example "01 72" is 370, which gives 37.0.
                object.put("temperature", Integer.parseInt(s[1] + s[2], 16) / 10.0);
                return object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
