/*
 * Holds one sleep record, made of a date string, a measure time, four integer durations and device
 * and source identifiers, and carries it through a Parcel. Unlike the heart and oxygen beans, the
 * Parcel order here is the declaration order: date_time, device_sn, measure_time, duration,
 * effect_duration, deep_time, light_time, device_no, data_source. The constructor that takes a
 * Parcel and writeToParcel must keep this sequence and these types in step.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.SleepBean;

public class SleepBeanImpl implements SleepBean{

    /**
     * date_time is a String and measure_time is a long; both are carried side by side, and nothing
     * here converts one into the other.
     */
    private String date_time;
    private String device_sn;
    private long measure_time;
    /**
     * The four durations are stored as given; nothing here ties duration to effect_duration,
     * deep_time or light_time.
     */
    private int duration;
    private int effect_duration;
    private int deep_time;
    private int light_time;
    private String device_no;
    private String data_source;
    protected SleepBeanImpl(Parcel in) {
        date_time = in.readString();
        device_sn = in.readString();
        measure_time = in.readLong();
        // These four reads are all ints, so swapping two of them would not fail but would quietly
        // exchange their values, for example a deep_time of 120 arriving as effect_duration.
        duration = in.readInt();
        effect_duration = in.readInt();
        deep_time = in.readInt();
        light_time = in.readInt();
        device_no = in.readString();
        data_source = in.readString();
    }

    public static final Parcelable.Creator<SleepBeanImpl> CREATOR = new Parcelable.Creator<SleepBeanImpl>() {
        @Override
        public SleepBeanImpl createFromParcel(Parcel in) {
            return new SleepBeanImpl(in);
        }

        @Override
        public SleepBeanImpl[] newArray(int size) {
            return new SleepBeanImpl[size];
        }
    };

    /**
     * Leaves the ints and the long at 0 and the strings null.
     */
    public SleepBeanImpl() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getData_source() {
        return data_source;
    }

    @Override
    public String getDate_time() {
        return date_time;
    }

    @Override
    public int getDeep_time() {
        return deep_time;
    }

    @Override
    public String getDevice_no() {
        return device_no;
    }

    @Override
    public String getDevice_sn() {
        return device_sn;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getEffect_duration() {
        return effect_duration;
    }

    @Override
    public int getLight_time() {
        return light_time;
    }

    @Override
    public long getMeasure_time() {
        return measure_time;
    }

    @Override
    public void setData_source(String data_source) {
        this.data_source = data_source;
    }

    @Override
    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    @Override
    public void setDeep_time(int deep_time) {
        this.deep_time = deep_time;
    }

    @Override
    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    @Override
    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void setEffect_duration(int effect_duration) {
        this.effect_duration = effect_duration;
    }

    @Override
    public void setLight_time(int light_time) {
        this.light_time = light_time;
    }

    @Override
    public void setMeasure_time(long measure_time) {
        this.measure_time = measure_time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string written here comes back as null through readString.
        dest.writeString(date_time);
        dest.writeString(device_sn);
        dest.writeLong(measure_time);
        dest.writeInt(duration);
        dest.writeInt(effect_duration);
        dest.writeInt(deep_time);
        dest.writeInt(light_time);
        dest.writeString(device_no);
        dest.writeString(data_source);
    }
}
