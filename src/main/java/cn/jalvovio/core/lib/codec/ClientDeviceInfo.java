/*
 * Gathers device identity values from Android system services. The constructor stores its context
 * and TelephonyManager in static fields that the static methods read, so an instance must exist
 * first. getUniqueId combines checkDeviceStatus with an MD5 of getDeviceId.
 */
package cn.jalvovio.core.lib.codec;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class ClientDeviceInfo{
	public static TelephonyManager telephonyManager = null;
	private static final String logTag = ClientDeviceInfo.class.getSimpleName();

	public static Context context;

	public ClientDeviceInfo(Context context) {
		ClientDeviceInfo.context = context;
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getUniqueId() {
		// The result is 35 characters: "02", the single digit from checkDeviceStatus, then 32 hex
		// digits.
		return "02" + checkDeviceStatus() + ClientDeviceInfo.md5(getDeviceId());
	}

	public static String md5(String string) {
		byte[] hash;
		try {
			// Hashes the UTF-8 bytes, so the same id gives the same digest on any device; a null
			// string throws NullPointerException.
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Bytes under 0x10 get a leading zero, e.g. 0x0A gives "0a" instead of "a", which
			// keeps the output at 32 characters.
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	public static String getDeviceId() {
		String deviceId = telephonyManager.getDeviceId();
		// A null or empty id is replaced by a fixed placeholder, so md5 always receives a non-null
		// string.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "00000000000000000000000000000000";
		}
		return deviceId;
	}

	public static String getImsi() {
		return telephonyManager.getSubscriberId();
	}

	public static String getMacAddress() {
		WifiManager wifiMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.getConnectionInfo().getMacAddress();
	}

	public static boolean hasGpsProvider() {
		LocationManager locationMgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationMgr == null) {
			return false;
		}

		// A missing provider list is treated like a missing manager: no GPS.
		final List<String> providers = locationMgr.getAllProviders();
		if (providers == null) {
			return false;
		}

		return providers.contains(LocationManager.GPS_PROVIDER);
	}

	public static boolean isSupported() {
		return false;
	}

	public static boolean hasSerialNumber() {
		String serial = Build.SERIAL;
		// An empty serial and the literal "unknown" both count as absent.
		return (!TextUtils.isEmpty(serial) && !serial.equals("unknown"));
	}

	public static int checkDeviceStatus() {
		int checkState = 0;
		// Exceptions from any check, such as a null context reached through getMacAddress, are
		// caught and reported as state 1 instead of propagating.
		try {
			// 所有检测都通过时返回0，否则返回1
			if (!TextUtils.isEmpty(getDeviceId())
					&& !"000000000000000".equals(ClientDeviceInfo.getDeviceId())
					&& !TextUtils.isEmpty(getImsi())
					&& !TextUtils.isEmpty(ClientDeviceInfo.getMacAddress())
					&& hasGpsProvider()
					&& hasSerialNumber()
					&& isSupported()
					&& !Build.MODEL.contains("sdk")) {
				return checkState;
			}
			checkState = 1;
		} catch (Exception e) {
			e.printStackTrace();
			checkState = 1;
		}

		return checkState;
	}

	/**
	 * Return the client OS platform, like "ios", "android" etc.
	 * 
	 * @return - client application platform
	 */
	public String getPlatform() {
		return "android";
	}

	/**
	 * Return the OS version currently used.
	 * 
	 * @return - client OS version
	 */
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Return human-readable phone manufacturer name, like "Motorola".
	 * 
	 * @return - client human-readable manufacturer name
	 */
	public String getManufacturer() {
		return android.text.TextUtils.isEmpty(Build.MODEL) ? "unknown"
				: URLEncoder.encode(Build.MANUFACTURER);
	}

	/**
	 * Return human-readable phone model name, like "Droid X2".
	 * 
	 * @return - client human-readable model name
	 */
	public String getModel() {
		// URLEncoder.encode uses the platform default charset and turns spaces into "+", e.g.
		// "Droid X2" returns "Droid+X2".
		return android.text.TextUtils.isEmpty(Build.MODEL) ? "unknown"
				: URLEncoder.encode(Build.MODEL);
	}
}
