/*
 * Signs request parameters and builds signed URLs, query strings and common header values. makeUrl
 * and buildQueryString add the app id and a millisecond timestamp to the caller's map, sign it
 * with getSign, and encode the pairs. sign does the same kind of signing for a JSONObject with a
 * selectable hash. Both signers sort the keys, skip empty values, join key=value pairs with & and
 * append the secret before hashing.
 */
package cn.jalvovio.core.lib.http;

import android.os.Build;
import android.text.TextUtils;

import cn.jalvovio.core.lib.MiaoCoreApplication;
import cn.jalvovio.core.lib.codec.ClientDeviceInfo;
import cn.jalvovio.core.lib.codec.Logger;
import cn.jalvovio.core.lib.config.OpenAuthConfig;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class UrlBuilder {
    /**
     * Built on first use and reused after that.
     */
    private static String userAgent;

    /**
     * Model falls back to "unknown" when empty. Model and brand are URL-encoded, so a model "My
     * Phone" appears as "My+Phone".
     */
    private static String buildUserAgent() {
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model))
            model = "unknown";
        if (TextUtils.isEmpty(userAgent))
            userAgent = String.format("Dalvik/2.1.0 (Linux; U; Android %s; %s %s/%s",
                    Build.VERSION.RELEASE,
                    URLEncoder.encode(model),
                    URLEncoder.encode(Build.BRAND),
                    Build.VERSION.INCREMENTAL);
        return userAgent;
    }

    /**
     * Changes the caller's map. getSign runs before sign is put, so the digest covers open_appid
     * and timestamp but not itself. A map reused from an earlier call still holds the old sign,
     * which then goes into the new digest.
     */
    public static String makeUrl(String url, HashMap<String, Object> map) {
        map.put("open_appid", OpenAuthConfig.getAppId());
        map.put("timestamp", System.currentTimeMillis());
        map.put("sign", UrlBuilder.getSign(map));

        StringBuilder sb = new StringBuilder(url);
        if (map != null && map.size() > 0) {
            Logger.debug("NetUtils", "makeURL: " + map.toString());
            if (sb.indexOf("?") < 0)
                sb.append('?');

            // HashMap order, so the order of pairs varies, but the sign is unaffected because
            // getSign sorts keys. Only values are encoded, not keys.
            for (String key : map.keySet()) {
                sb.append('&');
                sb.append(key);
                sb.append('=');
                try {
                    sb.append(URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8"));
                } catch (Throwable t) {
                    t.printStackTrace();
                    // If encoding throws, the raw value is used instead.
                    sb.append(String.valueOf(map.get(key)));
                }
            }
        }
        Logger.debug("NetUtils"," url "+ sb.toString().replace("?&", "?"));
        return sb.toString().replace("?&", "?");
    }

    /**
     * Same signing and encoding as makeUrl, but returns only the pairs, with & between them and no
     * leading ? or &.
     */
    public static String buildQueryString(HashMap<String, Object> map) {
        map.put("open_appid", OpenAuthConfig.getAppId());
        map.put("timestamp", System.currentTimeMillis());
        map.put("sign", UrlBuilder.getSign(map));

        StringBuilder sb = new StringBuilder();
        if (map != null && map.size() > 0) {
            Logger.debug("NetUtils", "makeURL: " + map.toString());

            for (String key : map.keySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(key);
                sb.append('=');
                try {
                    sb.append(URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8"));
                } catch (Throwable t) {
                    t.printStackTrace();
                    sb.append(String.valueOf(map.get(key)));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Sorts keys, skips empty values and appends the secret with no separator. {b:"2", a:"1",
     * c:""} gives "a=1&b=2" followed by the secret. signtype (default 1) picks the hash and is
     * itself signed when present. Any value other than 1 or 2 yields an empty string.
     */
    public static String sign(JSONObject params) {
        Logger.error("sign ", "params===== " + params);

        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        Iterator<String> it = params.keys();
        List<String> list = new ArrayList<>();
        while (it.hasNext()) {
            list.add(it.next());
        }
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(params.optString(list.get(i)))) {
                continue;
            } else {
                if (sb.length() != 0) {
                    sb.append("&");
                }
                sb.append(list.get(i));
                sb.append("=");
                sb.append(params.optString(list.get(i)));
            }
        }
        sb.append(OpenAuthConfig.getSecret());
        String s = "";
        int signtype = params.optInt("signtype", 1);
        Logger.error("sign ", "signtype===== " + signtype);

        if (signtype == 1) {
            try {
                byte[] paramBuf = sb.toString().getBytes("utf-8");
                MessageDigest m = MessageDigest.getInstance("MD5");
                byte[] digest = m.digest(paramBuf);
                int length = digest.length;
                // Writes two hex characters per byte, high nibble first. Byte 0x3A becomes "3a",
                // uppercased at the end to "3A", and a 16-byte MD5 digest gives 32 characters.
                char[] out = new char[length << 1];
                int i = 0, j = 0;
                while (i < length) {
                    out[j++] = hexDigits[(0xF0 & digest[i]) >>> 4];
                    out[j++] = hexDigits[0x0F & digest[i]];
                    i++;
                }
                s = new String(out);
            } catch (Exception e) {
                // the sign stays empty
            }
        } else if (signtype == 2) {
            try {

                MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
                msgDigest.update(sb.toString().getBytes("UTF-8"));
                byte[] digest = msgDigest.digest();
                StringBuffer hexString = new StringBuffer();
                // 字节数组转换为 十六进制 数
                for (int i = 0; i < digest.length; i++) {
                    // Pads one-digit values, so byte 0x05 gives "05". The 32-byte digest yields 64
                    // lowercase characters, returned without the uppercase step.
                    String shaHex = Integer.toHexString(digest[i] & 0xFF);
                    if (shaHex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(shaHex);
                }
                return hexString.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.error("sign ", "sign===== " + s.toUpperCase());

        return s.toUpperCase();
    }


    /**
     * Lowercase digits; only the MD5 path uppercases its result.
     */
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * The Content-Type and User-Agent entries use the exact key spelling openConnection checks.
     * If this map is passed to setHeaders, they suppress its defaults.
     */
    public static HashMap<String,String> buildCommonParams(long timestamp) {

        // A new ClientDeviceInfo is created on every call, and plat and sver are fixed as "1" and
        // "6".
        HashMap<String, String> params = new HashMap<>();
        ClientDeviceInfo deviceInfo = new ClientDeviceInfo(MiaoCoreApplication.getMiaoContext());

        params.put("open_appid", OpenAuthConfig.getAppId());
        params.put("plat", String.valueOf(1));
        params.put("sver", String.valueOf(6));
        params.put("gid", ClientDeviceInfo.getUniqueId());
        params.put("sys", deviceInfo.getPlatform());
        params.put("sysver", deviceInfo.getOsVersion());
        params.put("mfo", deviceInfo.getManufacturer());
        params.put("mfov", deviceInfo.getModel());
        params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        params.put("User-Agent", buildUserAgent());

        return params;
    }

    /**
     * Same key order and secret rule as sign, but for a HashMap. Values go through String.valueOf,
     * so a null value is signed as the text "null". Values are used unencoded, even though makeUrl
     * sends them encoded. ClientDeviceInfo.md5 does the hashing and the result is uppercased; it
     * stays empty if that call throws.
     */
    public static String getSign(HashMap<String, Object> params) {

        StringBuilder sb = new StringBuilder();
        Set<String> key = params.keySet();
        List<String> list = new ArrayList<String>(key);
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.isEmpty(String.valueOf(params.get(list.get(i))))) {
                continue;
            } else {
                if (sb.length() != 0) {
                    sb.append("&");
                }
                sb.append(list.get(i));
                sb.append("=");
                sb.append(params.get(list.get(i)));
            }
        }
        sb.append(OpenAuthConfig.getSecret());
        String s = "";
        try {
            s = ClientDeviceInfo.md5(sb.toString());
        } catch (Exception e) {
            // the sign stays empty
        }
        return s.toUpperCase();
    }
}
