/*
 * Turns the bytes collected in the static m_buf into JSON strings and passes each one to the
 * DataCallBack given to setmDataCallBack. That callback must be set before parse meets a decodable
 * frame. Because m_buf is static, every MtBuf instance, including subclasses, reads and consumes
 * the same bytes.
 */
package cn.jalvovio.core.lib.bluetooth.device.kangtaiBP;

import cn.jalvovio.core.lib.bluetooth.device.bluetooth3.DataCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * 串口数据组帧，帧格式：
 * <pre>
 *   0xAA | n | n 个数据字节
 * </pre>
 * 0xAA 之前的字节丢弃，不足一帧时等后续数据。
 * 血压帧 n = 4：收缩压(2 字节，高位在前) | 舒张压 | 脉率，
 * 例如 AA 04 00 78 50 48 = 120/80 mmHg，脉率 72。
 */
public class MtBuf {

    /**
     * 已收到、尚未组成帧的字节(0-255)
     */
    public static Vector<Integer> m_buf = new Vector<Integer>();

    private DataCallBack mDataCallBack;

    public void setmDataCallBack(DataCallBack dataCallBack) {
        mDataCallBack = dataCallBack;
    }

    /**
     * 从 m_buf 取出所有完整的帧，解析成功的交给 DataCallBack
     */
    public void parse() {
        while (!m_buf.isEmpty()) {
            if (m_buf.get(0) != 0xAA) {
                m_buf.remove(0);
                continue;
            }
            // A header alone or a partial frame stays in the buffer untouched, e.g. AA 04 00 78
            // waits for two more bytes before anything is removed.
            if (m_buf.size() < 2 || m_buf.size() < 2 + m_buf.get(1)) {
                return;
            }
            int[] data = new int[m_buf.get(1)];
            for (int i = 0; i < data.length; i++) {
                data[i] = m_buf.get(2 + i);
            }
            // Header and payload are removed before decoding, so a frame that decode rejects is
            // dropped and never retried.
            m_buf.subList(0, 2 + data.length).clear();
            String json = decode(data);
            if (json != null) {
                mDataCallBack.getData(json);
            }
        }
    }

    /**
     * 血压帧转成 {"deviceType":3,"gaoya":..,"diya":..,"xinlv":..}，长度不对返回 null
     */
    protected String decode(int[] data) {
        if (data.length != 4) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("deviceType", 3);
            json.put("gaoya", (data[0] << 8) | data[1]);
            json.put("diya", data[2]);
            json.put("xinlv", data[3]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
