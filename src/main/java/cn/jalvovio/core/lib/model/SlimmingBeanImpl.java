/*
 * Holds one body-composition reading and carries it through a Parcel: weight, BMI, fat ratio,
 * muscle, bone mass, metabolism, moisture and two integer codes, plus the time, profile id, device
 * identifiers and source. The Parcel order is the declaration order, fourteen values in all: an
 * int, a string, a long, two strings, a float, a double, five floats and two ints. writeToParcel
 * and the Parcel constructor must match slot for slot.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.SlimmingBean;

public class SlimmingBeanImpl implements SlimmingBean {

    private int open_profile_id;
    private String device_sn;
    private long measure_time;
    private String device_no;
    private String data_source;
    private float bmi;
    /**
     * weight is the only double; every other measure is a float, and the two types must not be
     * mixed up in the Parcel calls.
     */
    private double weight;
    private float fat_ratio;
    private float muscle;
    private float bone_mass;
    private float metabolism;
    private float moisture;
    /**
     * fat_scale and operationType are plain ints, and no range is checked on either.
     */
    private int fat_scale;
    private int operationType;

    protected SlimmingBeanImpl(Parcel in) {
        open_profile_id = in.readInt();
        device_sn = in.readString();
        measure_time = in.readLong();
        device_no = in.readString();
        data_source = in.readString();
        bmi = in.readFloat();
        // readDouble takes eight bytes; reading weight with readFloat would take only four and
        // leave later reads off by four bytes, so fat_ratio and everything after it would get
        // wrong values.
        weight = in.readDouble();
        fat_ratio = in.readFloat();
        muscle = in.readFloat();
        bone_mass = in.readFloat();
        metabolism = in.readFloat();
        moisture = in.readFloat();
        fat_scale = in.readInt();
        // operationType is the last value read; a new field must be added after it in both
        // methods, or at the same point in each.
        operationType = in.readInt();
    }

    public static final Parcelable.Creator<SlimmingBeanImpl> CREATOR = new Parcelable.Creator<SlimmingBeanImpl>() {
        @Override
        public SlimmingBeanImpl createFromParcel(Parcel in) {
            return new SlimmingBeanImpl(in);
        }

        @Override
        public SlimmingBeanImpl[] newArray(int size) {
            return new SlimmingBeanImpl[size];
        }
    };

    @Override
    public float getBmi() {
        return bmi;
    }

    @Override
    public float getBone_mass() {
        return bone_mass;
    }

    @Override
    public String getData_source() {
        return data_source;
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
    public float getFat_ratio() {
        return fat_ratio;
    }

    @Override
    public int getFat_scale() {
        return fat_scale;
    }

    @Override
    public long getMeasure_time() {
        return measure_time;
    }

    @Override
    public float getMetabolism() {
        return metabolism;
    }

    @Override
    public float getMoisture() {
        return moisture;
    }

    @Override
    public float getMuscle() {
        return muscle;
    }

    @Override
    public int getOpen_profile_id() {
        return open_profile_id;
    }

    @Override
    public int getOperationType() {
        return operationType;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public void setBmi(float bmi) {
        this.bmi = bmi;
    }

    @Override
    public void setBone_mass(float bone_mass) {
        this.bone_mass = bone_mass;
    }

    @Override
    public void setData_source(String data_source) {
        this.data_source = data_source;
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
    public void setFat_ratio(float fat_ratio) {
        this.fat_ratio = fat_ratio;
    }

    @Override
    public void setFat_scale(int fat_scale) {
        this.fat_scale = fat_scale;
    }

    @Override
    public void setMeasure_time(long measure_time) {
        this.measure_time = measure_time;
    }

    @Override
    public void setMetabolism(float metabolism) {
        this.metabolism = metabolism;
    }

    @Override
    public void setMoisture(float moisture) {
        this.moisture = moisture;
    }

    @Override
    public void setMuscle(float muscle) {
        this.muscle = muscle;
    }

    @Override
    public void setOpen_profile_id(int open_profile_id) {
        this.open_profile_id = open_profile_id;
    }

    @Override
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    @Override
    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(open_profile_id);
        dest.writeString(device_sn);
        dest.writeLong(measure_time);
        dest.writeString(device_no);
        dest.writeString(data_source);
        dest.writeFloat(bmi);
        // A weight of 62.5 written with writeDouble comes back as 62.5 because the reader calls
        // readDouble at the same seventh slot.
        dest.writeDouble(weight);
        dest.writeFloat(fat_ratio);
        dest.writeFloat(muscle);
        dest.writeFloat(bone_mass);
        dest.writeFloat(metabolism);
        dest.writeFloat(moisture);
        // Both trailing ints are written last, matching the two reads at the end of the Parcel
        // constructor.
        dest.writeInt(fat_scale);
        dest.writeInt(operationType);
    }

    /**
     * Declared last, but it works like the other beans' no-argument constructors: the ints, the
     * long, the floats and the double start at 0 and the strings start at null.
     */
    public SlimmingBeanImpl() {
    }

}
