/*
 * Holds one blood pressure reading (high and low pressure, average, heart rate, a level, its time,
 * and profile, device and source identifiers) and moves it through a Parcel. BleDeviceDataBean
 * stores one of these as its blood_press field, so it is also written and read back as a nested
 * Parcelable there.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.BloodPressureBean;

public class BloodPressureBeanImpl implements BloodPressureBean {

    /**
     * Numeric fields start at 0 and strings at null; nothing here checks that high_press exceeds
     * low_press or that avg_press_value lies between them.
     */
    private int open_profile_id;
    private int high_press;
    private int bloodpress_level;
    private long measure_time;
    private int heart_rate;
    private int low_press;
    private int avg_press_value;
    private String device_sn;
    private String device_no;
    private String data_source;

    /**
     * Needed by callers that build a reading through the setters, since the Parcel constructor is
     * protected.
     */
    public BloodPressureBeanImpl() {
    }

    /**
     * Ten values are read in the exact order of writeToParcel: three ints, measure_time as a long,
     * three more ints, then the three strings, so any change must be made on both sides.
     */
    protected BloodPressureBeanImpl(Parcel in) {
        open_profile_id = in.readInt();
        high_press = in.readInt();
        bloodpress_level = in.readInt();
        measure_time = in.readLong();
        heart_rate = in.readInt();
        low_press = in.readInt();
        avg_press_value = in.readInt();
        device_sn = in.readString();
        device_no = in.readString();
        data_source = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written as a null marker and read back as null, so device_sn, device_no
        // and data_source can stay unset across the round trip.
        dest.writeInt(open_profile_id);
        dest.writeInt(high_press);
        dest.writeInt(bloodpress_level);
        dest.writeLong(measure_time);
        dest.writeInt(heart_rate);
        dest.writeInt(low_press);
        dest.writeInt(avg_press_value);
        dest.writeString(device_sn);
        dest.writeString(device_no);
        dest.writeString(data_source);
    }

    /**
     * Found by reflection when BleDeviceDataBean calls readParcelable, so it must keep this name
     * and stay public and static.
     */
    public static final Parcelable.Creator<BloodPressureBeanImpl> CREATOR = new Parcelable.Creator<BloodPressureBeanImpl>() {
        @Override
        public BloodPressureBeanImpl createFromParcel(Parcel in) {
            return new BloodPressureBeanImpl(in);
        }

        @Override
        public BloodPressureBeanImpl[] newArray(int size) {
            return new BloodPressureBeanImpl[size];
        }
    };

    public int getOpen_profile_id() {
        return open_profile_id;
    }

    public void setOpen_profile_id(int open_profile_id) {
        this.open_profile_id = open_profile_id;
    }

    public int getHigh_press() {
        return high_press;
    }

    public void setHigh_press(int high_press) {
        this.high_press = high_press;
    }

    public int getBloodpress_level() {
        return bloodpress_level;
    }

    public void setBloodpress_level(int bloodpress_level) {
        this.bloodpress_level = bloodpress_level;
    }

    public long getMeasure_time() {
        return measure_time;
    }

    public void setMeasure_time(long measure_time) {
        this.measure_time = measure_time;
    }

    public int getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate(int heart_rate) {
        this.heart_rate = heart_rate;
    }

    public int getLow_press() {
        return low_press;
    }

    public void setLow_press(int low_press) {
        this.low_press = low_press;
    }

    public int getAvg_press_value() {
        return avg_press_value;
    }

    public void setAvg_press_value(int avg_press_value) {
        this.avg_press_value = avg_press_value;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public String getDevice_no() {
        return device_no;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public String getData_source() {
        return data_source;
    }

    public void setData_source(String data_source) {
        this.data_source = data_source;
    }
}
