/*
 * Carries one temperature reading with its level, measurement time, device serial and number, data
 * source and profile id, and passes it between Android components as a Parcelable. Reading from a
 * Parcel and writeToParcel mirror each other field for field, and CREATOR rebuilds instances on
 * the receiving side. The accessors store and return values unchanged.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.TemperatureBean;

public class TemperatureBeanImpl implements TemperatureBean {
    private int open_profile_id;
    private String device_sn;
    /**
     * Raw long exactly as supplied by the caller; no unit conversion happens in this class.
     */
    private long measure_time;
    private int level;
    /**
     * Stored as a float, so it is written and read with writeFloat and readFloat rather than as a
     * double.
     */
    private float temperature;
    private String device_no;
    private String data_source;

    public TemperatureBeanImpl() {
    }

    /**
     * Order is int, String, long, int, float, String, String, matching writeToParcel exactly. Here
     * measure_time sits third, unlike in the sport record, so the two layouts are not
     * interchangeable.
     */
    protected TemperatureBeanImpl(Parcel in) {
        open_profile_id = in.readInt();
        device_sn = in.readString();
        measure_time = in.readLong();
        level = in.readInt();
        temperature = in.readFloat();
        device_no = in.readString();
        data_source = in.readString();
    }

    public static final Parcelable.Creator<TemperatureBeanImpl> CREATOR = new Parcelable.Creator<TemperatureBeanImpl>() {
        @Override
        public TemperatureBeanImpl createFromParcel(Parcel in) {
            return new TemperatureBeanImpl(in);
        }

        @Override
        public TemperatureBeanImpl[] newArray(int size) {
            return new TemperatureBeanImpl[size];
        }
    };

    public String getData_source() {
        return data_source;
    }

    public String getDevice_no() {
        return device_no;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public long getMeasure_time() {
        return measure_time;
    }

    public int getOpen_profile_id() {
        return open_profile_id;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setData_source(String data_source) {
        this.data_source = data_source;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMeasure_time(long measure_time) {
        this.measure_time = measure_time;
    }

    public void setOpen_profile_id(int open_profile_id) {
        this.open_profile_id = open_profile_id;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(open_profile_id);
        dest.writeString(device_sn);
        dest.writeLong(measure_time);
        dest.writeInt(level);
        dest.writeFloat(temperature);
        dest.writeString(device_no);
        dest.writeString(data_source);
    }
}
