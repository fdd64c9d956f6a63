/*
 * Parses the wristband's reading reply into JSON with deviceType 1 and leaves every other reply to
 * the thermometer parser it extends.
 */
package cn.jalvovio.core.lib.bluetooth.device;

import android.content.Context;

import cn.jalvovio.core.lib.bluetooth.MMBluetooth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 爱国者手环(计步)。厂家手环协议仓库中没有，沿用同厂家 AgioThermometerInfo 的服务
 * (00005500-d102-...，特征 5501)与 FF 命令 长度 数据 FE 帧格式：同样设置时间、开始、
 * 每 10 秒发送读数命令 FF 01 00 FE；手环应答 FF 01 06 步数(2) 卡路里(2) 距离(2) FE，
 * 各值两字节高位在前，与体温应答 FF 01 02 的字节序相同。
 */
public class AgioSportInfo extends AgioThermometerInfo {

    public AgioSportInfo(Context context) {
        this(context, null);
    }

    public AgioSportInfo(Context context, MMBluetooth btHelper) {
        super(context, btHelper);
    }

    @Override
    public String parse(int UUID_TYPE, String data) {
        String[] s = data.split(" ");
        // Needs ten tokens: FF 01 06, six data bytes and the FE trailer. The trailer's value is
        // not checked.
        if (s.length >= 10 && "FF".equals(s[0]) && "01".equals(s[1]) && "06".equals(s[2])) {
            JSONObject object = new JSONObject();
            try {
                object.put("deviceType", 1);
                // Two hex tokens are joined high byte first: for example "03 E8" gives 0x03E8 =
                // 1000 steps.
                object.put("step", Integer.parseInt(s[3] + s[4], 16));
                object.put("calorie", Integer.parseInt(s[5] + s[6], 16));
                object.put("dist", Integer.parseInt(s[7] + s[8], 16));
                return object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 设置时间、开始测量等应答仍由父类处理
        return super.parse(UUID_TYPE, data);
    }
}
