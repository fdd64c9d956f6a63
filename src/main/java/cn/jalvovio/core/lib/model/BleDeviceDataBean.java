/*
 * Carries at most one reading each of blood glucose, blood pressure, sport, sleep, temperature and
 * weight (a slimming record) as a single Parcelable. Any of the six may be null. writeToParcel and
 * the Parcel constructor handle them in the same fixed order, which differs from the order the
 * fields are declared in.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.BloodGlucoseBean;
import cn.jalvovio.lib.model.DataBean;

public class BleDeviceDataBean implements DataBean {

    private BloodPressureBeanImpl blood_press;

    private SportBeanImpl sport;

    /**
     * Declared with the interface type, unlike the other five fields, so any BloodGlucoseBean
     * implementation can be stored; writeParcelable accepts it because the interface is
     * Parcelable.
     */
    private BloodGlucoseBean blood_glcose;

    private TemperatureBeanImpl temperature;

    private SlimmingBeanImpl weight;

    private SleepBeanImpl sleep;

    /**
     * Each readParcelable reads the class name written by writeParcelable and resolves it through
     * the given class loader, so whichever implementing class was written is the one recreated.
     */
    protected BleDeviceDataBean(Parcel in) {
        blood_glcose = in.readParcelable(BloodGlucoseBean.class.getClassLoader());
        blood_press = in.readParcelable(BloodPressureBeanImpl.class.getClassLoader());
        sport = in.readParcelable(SportBeanImpl.class.getClassLoader());
        sleep = in.readParcelable(SleepBeanImpl.class.getClassLoader());
        temperature = in.readParcelable(TemperatureBeanImpl.class.getClassLoader());
        weight = in.readParcelable(SlimmingBeanImpl.class.getClassLoader());
    }

    public static final Parcelable.Creator<BleDeviceDataBean> CREATOR = new Parcelable.Creator<BleDeviceDataBean>() {
        @Override
        public BleDeviceDataBean createFromParcel(Parcel in) {
            return new BleDeviceDataBean(in);
        }

        @Override
        public BleDeviceDataBean[] newArray(int size) {
            return new BleDeviceDataBean[size];
        }
    };

    /**
     * Leaves all six readings null.
     */
    public BleDeviceDataBean() {
    }

    public BloodPressureBeanImpl getBlood_press() {
        return blood_press;
    }

    public void setBlood_press(BloodPressureBeanImpl blood_press) {
        this.blood_press = blood_press;
    }

    public SportBeanImpl getSport() {
        return sport;
    }

    public void setSport(SportBeanImpl sport) {
        this.sport = sport;
    }

    public BloodGlucoseBean getBlood_glcose() {
        return blood_glcose;
    }

    public void setBlood_glcose(BloodGlucoseBean blood_glcose) {
        this.blood_glcose = blood_glcose;
    }

    public TemperatureBeanImpl getTemperature() {
        return temperature;
    }

    public void setTemperature(TemperatureBeanImpl temperature) {
        this.temperature = temperature;
    }

    public SlimmingBeanImpl getWeight() {
        return weight;
    }

    public void setWeight(SlimmingBeanImpl weight) {
        this.weight = weight;
    }

    public SleepBeanImpl getSleep() {
        return sleep;
    }

    public void setSleep(SleepBeanImpl sleep) {
        this.sleep = sleep;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the constructor: glucose, pressure, sport, sleep, temperature,
        // weight. A null field is written as a null marker and read back as null, and flags are
        // passed on to each nested writeToParcel.
        dest.writeParcelable(blood_glcose, flags);
        dest.writeParcelable(blood_press, flags);
        dest.writeParcelable(sport, flags);
        dest.writeParcelable(sleep, flags);
        dest.writeParcelable(temperature, flags);
        dest.writeParcelable(weight, flags);
    }
}
