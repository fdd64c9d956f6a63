/*
 * Holds one activity record (profile id, device serial and number, a date string, step count,
 * calories, distance, data source and a measurement time) and carries it between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel form a pair: fields are
 * written and read back in one fixed order. CREATOR is what the platform calls to rebuild an
 * instance from a Parcel. The getters and setters read and write the fields without any checks.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.SportBean;

public class SportBeanImpl implements SportBean {
    /**
     * On an instance built with the no-arg constructor and never set, numeric fields are 0 and
     * String fields are null, and they are parcelled that way.
     */
    private int open_profile_id;
    private String device_sn;
    private String device_no;
    private String date_time;
    private int steps;
    private double calories;
    private double distance;
    private String data_source;
    private long measure_time;

    public SportBeanImpl() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, three Strings, int, two doubles,
     * String, long. A change to one list must be mirrored in the other, or every later field is
     * read from the wrong position.
     */
    protected SportBeanImpl(Parcel in) {
        open_profile_id = in.readInt();
        device_sn = in.readString();
        device_no = in.readString();
        date_time = in.readString();
        steps = in.readInt();
        calories = in.readDouble();
        distance = in.readDouble();
        data_source = in.readString();
        measure_time = in.readLong();
    }

    public static final Parcelable.Creator<SportBeanImpl> CREATOR = new Parcelable.Creator<SportBeanImpl>() {
        @Override
        public SportBeanImpl createFromParcel(Parcel in) {
            return new SportBeanImpl(in);
        }

        @Override
        public SportBeanImpl[] newArray(int size) {
            return new SportBeanImpl[size];
        }
    };

    public double getCalories() {
        return calories;
    }

    public String getData_source() {
        return data_source;
    }

    @Override
    public String getDate_time() {
        return date_time;
    }

    public String getDevice_no() {
        return device_no;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public double getDistance() {
        return distance;
    }

    public long getMeasure_time() {
        return measure_time;
    }

    public int getOpen_profile_id() {
        return open_profile_id;
    }

    public int getSteps() {
        return steps;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setData_source(String data_source) {
        this.data_source = data_source;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setMeasure_time(long measure_time) {
        this.measure_time = measure_time;
    }

    public void setOpen_profile_id(int open_profile_id) {
        this.open_profile_id = open_profile_id;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(open_profile_id);
        dest.writeString(device_sn);
        dest.writeString(device_no);
        dest.writeString(date_time);
        dest.writeInt(steps);
        dest.writeDouble(calories);
        dest.writeDouble(distance);
        dest.writeString(data_source);
        dest.writeLong(measure_time);
    }
}
