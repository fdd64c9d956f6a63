/*
 * Checks two SDK helpers after init with a throwaway app id and secret. The sign test rebuilds the
 * expected signature itself. It joins the sorted key=value pairs with "&", leaves out empty values
 * and appends the secret. It then hashes with MD5 in upper case by default, or with SHA-256 in
 * lower case when signtype is 2. The second test makes a device identifier unreadable and reads
 * the check's outcome from the gid parameter.
 */
package cn.jalvovio.core.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import cn.jalvovio.core.lib.http.UrlBuilder;

/** The app's own sign helper, after init, follows UrlBuilder.sign's rules; the common parameters carry the device check. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {

    /**
     * Renders the digest as lower-case hex padded to twice its byte count, so leading zero bytes
     * survive; MD5's 16 bytes always give 32 digits.
     */
    private static String hex(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    @Test
    public void signSortsKeysSkipsEmptyValuesAndAppendsTheSecret() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MiaoCoreApplication.init(app, "sign_app", "sign_secret");

        // Keys are added as b, then a, so the expected string proves sorting; the empty value is
        // absent from it.
        JSONObject json = new JSONObject().put("b", "2").put("a", 1).put("empty", "");
        assertEquals(hex("MD5", "a=1&b=2sign_secret").toUpperCase(),
                MiaoCoreApplication.getMiaoHealthManager().getSign(json));

        // signtype is itself part of the signed string, sorted after b.
        json.put("signtype", 2);
        assertEquals(hex("SHA-256", "a=1&b=2&signtype=2sign_secret"),
                MiaoCoreApplication.getMiaoHealthManager().getSign(json));
    }

    @Test
    public void aDeviceCheckThatCannotReadAnIdentifierFails() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MiaoCoreApplication.init(app, "sign_app", "sign_secret");
        // A subscriber id is available, but Wi-Fi state cannot be read, so the check reports
        // failure.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
        shadowOf(app.getSystemService(WifiManager.class)).setAccessWifiStatePermission(false);
        // gid is "02", the check's result (0 passed, 1 failed), then the md5 of the device id
        assertEquals("021", UrlBuilder.buildCommonParams(0).get("gid").substring(0, 3));
    }
}
