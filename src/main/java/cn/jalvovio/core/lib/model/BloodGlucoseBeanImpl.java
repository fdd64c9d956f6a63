/*
 * Holds one blood glucose reading with its profile, device and source identifiers, and moves it
 * across Android component boundaries as a Parcelable through writeToParcel and the Parcel
 * constructor.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.BloodGlucoseBean;

public class BloodGlucoseBeanImpl implements BloodGlucoseBean {

    /**
     * open_profile_id, level and glucose_value default to 0 and the strings default to null until
     * they are set or read from a parcel.
     */
    private int open_profile_id;
    private String device_sn;
    private long measure_time;
    private int level;
    private float glucose_value;
    private String device_no;
    private String data_source;

    /**
     * Reads seven values in exactly the order writeToParcel writes them (int, string, long, int,
     * float, string, string); reordering only one side misaligns every later field.
     */
    protected BloodGlucoseBeanImpl(Parcel in) {
        open_profile_id = in.readInt();
        device_sn = in.readString();
        measure_time = in.readLong();
        level = in.readInt();
        glucose_value = in.readFloat();
        device_no = in.readString();
        data_source = in.readString();
    }

    /**
     * Must stay public, static and named CREATOR, since readParcelable finds it by reflection on
     * the class named in the parcel.
     */
    public static final Parcelable.Creator<BloodGlucoseBeanImpl> CREATOR = new Parcelable.Creator<BloodGlucoseBeanImpl>() {
        @Override
        public BloodGlucoseBeanImpl createFromParcel(Parcel in) {
            return new BloodGlucoseBeanImpl(in);
        }

        @Override
        public BloodGlucoseBeanImpl[] newArray(int size) {
            return new BloodGlucoseBeanImpl[size];
        }
    };

    public BloodGlucoseBeanImpl() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(open_profile_id);
        dest.writeString(device_sn);
        dest.writeLong(measure_time);
        dest.writeInt(level);
        // glucose_value is written as a float, so it crosses the parcel with no loss of precision.
        dest.writeFloat(glucose_value);
        dest.writeString(device_no);
        dest.writeString(data_source);
    }

    public int getOpen_profile_id() {
        return open_profile_id;
    }

    public void setOpen_profile_id(int open_profile_id) {
        this.open_profile_id = open_profile_id;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public long getMeasure_time() {
        return measure_time;
    }

    public void setMeasure_time(long measure_time) {
        this.measure_time = measure_time;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getGlucose_value() {
        return glucose_value;
    }

    public void setGlucose_value(float glucose_value) {
        this.glucose_value = glucose_value;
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
