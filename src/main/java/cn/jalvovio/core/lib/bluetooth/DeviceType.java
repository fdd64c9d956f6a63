/*
 * Keeps a fixed table from integer device codes to DeviceBean entries, each built from a name
 * string and, for some entries, one of the category constants. The table is filled once when the
 * class loads, and none of the shown methods change it afterwards. getDevice looks a code up
 * directly. getDeviceValues turns the table into selection strings of the form name==code, after a
 * placeholder entry. getDeviceType takes such a string back to its code by matching only the name
 * part, so the two methods work as a pair.
 */
package cn.jalvovio.core.lib.bluetooth;

import android.text.TextUtils;

import cn.jalvovio.core.lib.bluetooth.bean.DeviceBean;
import cn.jalvovio.core.lib.bluetooth.log.BleLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DeviceType {

	/**
	 * Returned by getDeviceType for empty input, for the placeholder or for a name not in the
	 * table; it lies below every code in the table, since all of those are positive.
	 */
	public static final int ERROR = -1;

	/**
	 * Category values passed as the second DeviceBean argument; entries built with only a name
	 * pass none of them.
	 */
	public static final int SPORT = 0x1;
	public static final int SLEEP = 0x2;
	public static final int BLOOD_PREES = 0x3;
	public static final int BLOOD_GLUCOSE = 0x4;
	public static final int TEMPERATURE = 0x5;
	public static final int SLIMMING = 0x7;
	public static final int HEART = 0x8;
	public static final int SPO2 = 9;

	/**
	 * Device names; getDeviceType compares these string values, not the Java identifiers, and
	 * getDeviceValues prints them.
	 */
	public static final String WOLAI_WEIGHT = "WOLAI_WEIGHT";
	/**
	 * The identifier and the value differ here, so the entry for code 17 is matched by the string
	 * FG223LB.
	 */
	public static final String WOLAI_BODY_FAT = "FG223LB";
	public static final String THREESEVEN_BLUETOOTH = "THREESEVEN_BLUETOOTH";
	public static final String THS_BLUETOOTH = "THS_BLUETOOTH";
	public static final String EBAN_BLUETOOTH = "EBAN_BLUETOOTH";
	public static final String HANYOU_BLUETOOTH = "HANYOU_BLUETOOTH";
	public static final String GJTX_BLUETOOTH = "GJTX_BLUETOOTH";
	public static final String VILIDIC_AUTH2 = "VILIDIC_AUTH2";
	public static final String KANGK_SIM = "KANGK_SIM";
	public static final String AIGO = "AIGO";
	public static final String KANGK_BLUETOOTH = "KANGK_BLUETOOTH";
	public static final String XIAOMI = "XIAOMI";
	public static final String XIAOMI_WEIGHT = "XIAOMI_WEIGHT";
	public static final String AIGO_TEMP = "AIGO_TEMP";
	public static final String MIO_LINK = "MIO_LINK";
	public static final String MIO_FUSE = "MIO_FUSE";
	public static final String MIO_ALPHA2 = "MIO_ALPHA2";
	public static final String MYBODY = "MYBODY";
	public static final String UBUNTA = "UBUNTA";
	public static final String BAOLAITE_TIWENJI = "BAOLAITE_TIWENJI";
	public static final String BAOLAITE_BLOOD = "BAOLAITE_BLOOD";

	public static final String YUWELL_BLOODGLUCOSE = "YUWELL_BLOODGLUCOSE";
	public static final String YUWELL_BP = "YUWELL_BP";

	public static final String BIOLAND_BPM = "BIOLAND_BPM";
	public static final String BIOLAND_BGM = "BIOLAND_BGM";

	public static final String XIMENG_BLOODPRESS = "XIMENG_BLOODPRESS";

	public static final String SANNUO_BLOODGLUCOSE = "SANNUO_BLOODGLUCOSE";

	public static final String SANNUO_GPRS = "SANNUO_GPRS";
	public static final String MUMU_BP = "MUMU_BP";

	public static final String KANGTAI_BLOODPRESS = "KANGTAI_BLOODPRESS";

	public static final String KANGXUN_BLOODGLUCOSE = "KANGXUN_BLOODGLUCOSE";

	public static final String MO_SCALE = "MO_SCALE";
	public static final String LINK_TOP = "LINK_TOP";
	public static final String HEKE_SPORT = "HEKE_SPORT";
	public static final String ANTANG_BLOODGLUCOSE = "ANTANG_BLOODGLUCOSE";
	public static final String WOQI_SPORT = "WOQI_SPORT";
	public static final String KIDOO_TEMPERATURE = "KIDOO_TEMPERATURE";
	public static final String AIGO_BLOODGLUCOSE = "AIGO_BLOODGLUCOSE";
	public static final String Carenovo_BLOODGLUCOSE = "CARENOVO_BLOODGLUCOSE";
	public static final String MAIBOBO_BLOODGLUCOSE = "MAIBOBO_BLOODGLUCOSE";

	public static final String YIAN_BLUETOOTH_BLOODPRESS = "YIAN_BLUETOOTH_BLOODPRESS";
	public static final String YIAN_BLUETOOTH_BLOODGLUCOSE = "YIAN_BLUETOOTH_BLOODGLUCOSE";
	public static final String BAIJIE_BLOODGLUCOSE = "BAIJIE_BLOODGLUCOSE";
	public static final String LEYU_CHILD_THERMOMETER = "LEYU_CHILD_THERMOMETER";

	public static final String KANGTAI_OXIMETER = "KANGTAI_OXIMETER";
	public static final String SHUQITONG_OXIMETER_BLUETOOTH = "SHUQITONG_OXIMETER_BLUETOOTH";

	public static final String TONGFANG_SCALE_BLUETOOTH = "TONGFANG_SCALE_BLUETOOTH";
	public static final String YUNKANGBAO_SCALE_BLUETOOTH = "YUNKANGBAO_SCALE_BLUETOOTH";
	public static final String BOGUAN_THERMOMETER_BLUETOOTH = "BOGUAN_THERMOMETER_BLUETOOTH";
	public static final String BOGUAN_SCALE_BLUETOOTH = "BOGUAN_SCALE_BLUETOOTH";
	public static final String AIAOLE_A666B_BLUETOOTH = "AIAOLE_A666B_BLUETOOTH";
	public static final String LEYU2_THERMOMETER_BLUETOOTH = "LEYU2_THERMOMETER_BLUETOOTH";
	public static final String JINGHONG_FILO1 = "JINGHONG_FILO1";
	public static final String JINGHONG_FILO2 = "JINGHONG_FILO2";

	public static final String CLINGBAND = "CLINGBAND";
	public static final String MIYOU_BLOODGLUCOSE = "MIYOU_BLOODGLUCOSE";
	public static final String FENVETIX_BAND = "FENVETIX_BAND";
	/**
	 * As with WOLAI_BODY_FAT, the stored name is the value TANGPLUS_CODE, so code 44 is matched by
	 * that string.
	 */
	public static final String DIEBETESPLUS = "TANGPLUS_CODE";

	public static final String BIOLIGHT_OXIMETER = "BIOLIGHT_OXIMETER";

	public static final String LEXIN_AUTH2 = "LEXIN_AUTH2";

	/**
	 * TreeMap keeps keys sorted, so every iteration below walks the codes in ascending order
	 * whatever the insertion order; the codes are sparse, and gaps such as 28, 31 and 33 have no
	 * entry.
	 */
	private static TreeMap<Integer, DeviceBean> DeviceTypes = new TreeMap<Integer, DeviceBean>();
	static {
		DeviceTypes.put(1, new DeviceBean(THREESEVEN_BLUETOOTH, SLEEP));
		DeviceTypes.put(2, new DeviceBean(THS_BLUETOOTH, BLOOD_PREES));
		DeviceTypes.put(3, new DeviceBean(EBAN_BLUETOOTH, BLOOD_PREES));
		DeviceTypes.put(4, new DeviceBean(HANYOU_BLUETOOTH));
		DeviceTypes.put(5, new DeviceBean(GJTX_BLUETOOTH));
		DeviceTypes.put(6, new DeviceBean(KANGK_SIM, TEMPERATURE));
		DeviceTypes.put(7, new DeviceBean(VILIDIC_AUTH2, BLOOD_GLUCOSE));
		DeviceTypes.put(8, new DeviceBean(AIGO));
		DeviceTypes.put(9, new DeviceBean(XIAOMI, BLOOD_GLUCOSE));
		DeviceTypes.put(10, new DeviceBean(XIAOMI_WEIGHT));
		DeviceTypes.put(11, new DeviceBean(KANGK_BLUETOOTH));
		DeviceTypes.put(12, new DeviceBean(AIGO_TEMP));
		DeviceTypes.put(13, new DeviceBean(MIO_LINK));
		DeviceTypes.put(14, new DeviceBean(MIO_FUSE));
		DeviceTypes.put(15, new DeviceBean(MIO_ALPHA2));

		DeviceTypes.put(16, new DeviceBean(WOLAI_WEIGHT));
		DeviceTypes.put(17, new DeviceBean(WOLAI_BODY_FAT));
		DeviceTypes.put(18, new DeviceBean(MYBODY));
		DeviceTypes.put(19, new DeviceBean(UBUNTA));
		DeviceTypes.put(20, new DeviceBean(BAOLAITE_TIWENJI));
		DeviceTypes.put(21, new DeviceBean(BAOLAITE_BLOOD));
		DeviceTypes.put(22, new DeviceBean(YUWELL_BLOODGLUCOSE));
		DeviceTypes.put(23, new DeviceBean(YUWELL_BP));

		DeviceTypes.put(24, new DeviceBean(BIOLAND_BPM));
		DeviceTypes.put(25, new DeviceBean(BIOLAND_BGM));

		DeviceTypes.put(26, new DeviceBean(XIMENG_BLOODPRESS));
		DeviceTypes.put(27, new DeviceBean(SANNUO_BLOODGLUCOSE));
		DeviceTypes.put(29, new DeviceBean(MUMU_BP));

		DeviceTypes.put(30, new DeviceBean(KANGTAI_BLOODPRESS));
		DeviceTypes.put(32, new DeviceBean(KANGXUN_BLOODGLUCOSE, BLOOD_PREES));

		DeviceTypes.put(35, new DeviceBean(MO_SCALE));
		DeviceTypes.put(36, new DeviceBean(LINK_TOP));
		DeviceTypes.put(37, new DeviceBean(HEKE_SPORT));
		DeviceTypes.put(38, new DeviceBean(ANTANG_BLOODGLUCOSE,BLOOD_PREES));
		DeviceTypes.put(40, new DeviceBean(CLINGBAND, BLOOD_GLUCOSE));
		// Inserted after 40 but, being in a TreeMap, listed between 32 and 35 by getDeviceValues.
		DeviceTypes.put(34, new DeviceBean(WOQI_SPORT));

		DeviceTypes.put(39, new DeviceBean(KIDOO_TEMPERATURE));
		DeviceTypes.put(41, new DeviceBean(AIGO_BLOODGLUCOSE));
		DeviceTypes.put(42, new DeviceBean(Carenovo_BLOODGLUCOSE));
		DeviceTypes.put(43, new DeviceBean(LEXIN_AUTH2, BLOOD_GLUCOSE));

		DeviceTypes.put(44, new DeviceBean(DIEBETESPLUS, SPORT));
		DeviceTypes.put(45, new DeviceBean(MAIBOBO_BLOODGLUCOSE));

		DeviceTypes.put(50, new DeviceBean(BIOLIGHT_OXIMETER));
		DeviceTypes.put(52, new DeviceBean(FENVETIX_BAND));

		DeviceTypes.put(54, new DeviceBean(YIAN_BLUETOOTH_BLOODPRESS));
		DeviceTypes.put(55, new DeviceBean(YIAN_BLUETOOTH_BLOODGLUCOSE));
		DeviceTypes.put(56, new DeviceBean(BAIJIE_BLOODGLUCOSE));
		DeviceTypes.put(57, new DeviceBean(LEYU_CHILD_THERMOMETER));
		DeviceTypes.put(61, new DeviceBean(KANGTAI_OXIMETER));
		DeviceTypes.put(62, new DeviceBean(SHUQITONG_OXIMETER_BLUETOOTH));

		DeviceTypes.put(67, new DeviceBean(TONGFANG_SCALE_BLUETOOTH));
		DeviceTypes.put(68, new DeviceBean(YUNKANGBAO_SCALE_BLUETOOTH));
		DeviceTypes.put(69, new DeviceBean(BOGUAN_THERMOMETER_BLUETOOTH));
		DeviceTypes.put(70, new DeviceBean(BOGUAN_SCALE_BLUETOOTH));
		DeviceTypes.put(71, new DeviceBean(AIAOLE_A666B_BLUETOOTH));
		DeviceTypes.put(72, new DeviceBean(LEYU2_THERMOMETER_BLUETOOTH));
		DeviceTypes.put(73, new DeviceBean(JINGHONG_FILO1));
		DeviceTypes.put(74, new DeviceBean(JINGHONG_FILO2));
	}

	/**
	 * Returns the entry for a code, or null when the code is zero, negative or absent from the
	 * table, for example 28.
	 */
	public static DeviceBean getDevice(int deviceType) {
		if (deviceType <= 0) {
			return null;
		}
		if (DeviceTypes.containsKey(deviceType))
			return DeviceTypes.get(deviceType);

		return null;

	}

	// 参数形如 "设备名==编号"，只比较设备名部分
	public static int getDeviceType(String device) {
		// Null and empty input both count as empty here and give ERROR.
		if (TextUtils.isEmpty(device)) {
			return ERROR;
		}
		// The placeholder that getDeviceValues puts first maps to no device.
		if (device.equals("请选择")) {
			return ERROR;
		}
		// Linear scan in ascending code order; the first entry whose name matches wins.
		for (int key : DeviceTypes.keySet()) {
			String v = DeviceTypes.get(key).getName();
			// Logs the input once per entry checked, so an unmatched name writes one log line for
			// every table entry.
			BleLog.e("getDeviceType","getDeviceType  "+device);
			// Only the text before the first == counts, and the match is exact and case-sensitive;
			// MUMU_BP==29 gives 29, a bare MUMU_BP also gives 29, and MUMU_BP==1 still gives 29
			// because the number part is ignored.
			if (device.split("==")[0].equals(v)) {
				return key;
			}
		}
		return ERROR;
	}

	/**
	 * Builds the list used for choosing a device: the placeholder first, then one name==code
	 * string per table entry in ascending code order.
	 */
	public static String[] getDeviceValues() {
		List<String> deviceValues = new ArrayList<String>();
		deviceValues.add("请选择");
		for (int key : DeviceTypes.keySet()) {
			// For example, code 29 becomes MUMU_BP==29, which getDeviceType maps back to 29.
			deviceValues.add(DeviceTypes.get(key).getName() + "==" + key);
		}
		return deviceValues.toArray(new String[deviceValues.size()]);
	}

}
