/*
 * Keeps the parent's frame loop over the shared buffer and overrides only decode, which turns each
 * two-byte payload into deviceType 9 JSON.
 */
package cn.jalvovio.core.lib.bluetooth.device.kangtaiSPO2H;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 血氧仪串口数据组帧，帧格式同 kangtaiBP.MtBuf (0xAA | n | n 个数据字节)。
 * 血氧帧 n = 2：血氧饱和度(%) | 脉率，例如 AA 02 62 48 = 98%，脉率 72。
 */
public class MtBuf extends cn.jalvovio.core.lib.bluetooth.device.kangtaiBP.MtBuf {

    private int height;
    private int weight;

    /**
     * 用户身高、体重；血氧帧的解析用不到，仅保存
     */
    public void setPersionInfo(int height, int weight) {
        this.height = height;
        this.weight = weight;
    }

    @Override
    protected String decode(int[] data) {
        // Any other length yields null, e.g. the four-byte frame AA 04 00 78 50 48 is consumed by
        // parse with no callback.
        if (data.length != 2) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("deviceType", 9);
            json.put("spO2", data[0]);
            json.put("heartRate", data[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
