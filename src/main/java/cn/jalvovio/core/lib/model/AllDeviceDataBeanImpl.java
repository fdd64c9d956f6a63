/*
 * Collects measurement records of eight kinds (blood glucose, blood pressure, sport, sleep, heart,
 * SpO2, slimming, temperature) in separate lists so they can travel between Android components as
 * one Parcelable. A caller creates it with the no-argument constructor, must call init() before
 * any add method, and then fills the lists one record at a time, while the getters hand out the
 * live lists. writeToParcel and the Parcel constructor move the eight lists in one fixed order,
 * and CREATOR is how the framework rebuilds an instance from a parcel.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.AllDeviceDataBean;
import cn.jalvovio.lib.model.BloodGlucoseBean;
import cn.jalvovio.lib.model.BloodPressureBean;
import cn.jalvovio.lib.model.HeartBean;
import cn.jalvovio.lib.model.SleepBean;
import cn.jalvovio.lib.model.SlimmingBean;
import cn.jalvovio.lib.model.Spo2Bean;
import cn.jalvovio.lib.model.SportBean;
import cn.jalvovio.lib.model.TemperatureBean;

import java.util.ArrayList;

public class AllDeviceDataBeanImpl implements AllDeviceDataBean {

    /**
     * Each list stays null until init() runs or a parcel is read; the add methods dereference it
     * directly, so adding before init() throws NullPointerException.
     */
    private ArrayList<BloodGlucoseBean> bloodGlcoseList;
    private ArrayList<BloodPressureBean> bloodPressureList;
    private ArrayList<SportBean> sportList;
    private ArrayList<SleepBean> sleepList;
    private ArrayList<HeartBean> heartList;
    private ArrayList<Spo2Bean> spo2List;
    private ArrayList<SlimmingBean> slimmingtList;
    private ArrayList<TemperatureBean> temperaureList;

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this object and
     * in what is later written to a parcel; it is null before init().
     */
    public ArrayList<TemperatureBean> getTemperatureList(){
        return temperaureList;
    }
    @Override
    public void init(){
        bloodGlcoseList = new ArrayList<BloodGlucoseBean>();
        bloodPressureList = new ArrayList<BloodPressureBean>();
        sportList = new ArrayList<SportBean>();
        sleepList = new ArrayList<SleepBean>();
        heartList = new ArrayList<HeartBean>();
        spo2List = new ArrayList<Spo2Bean>();
        slimmingtList = new ArrayList<SlimmingBean>();
        temperaureList = new ArrayList<TemperatureBean>();
    }

    public ArrayList<BloodGlucoseBean> getBlood_glcoseList() {
        return bloodGlcoseList;
    }
    @Override
    public void addBlood_glcose(BloodGlucoseBean blood_glcoseBean) {
        bloodGlcoseList.add(blood_glcoseBean);
    }

    public ArrayList<BloodPressureBean> getBlood_pressList() {
        return bloodPressureList;
    }
    @Override
    public void addBlood_press(BloodPressureBean blood_pressBean) {
        bloodPressureList.add(blood_pressBean);
    }

    public ArrayList<HeartBean> getHeartList() {
        return heartList;
    }
    @Override
    public void addHeart(HeartBean heartBean) {
        heartList.add(heartBean);
    }

    public ArrayList<SleepBean> getSleepList() {
        return sleepList;
    }
    @Override
    public void addSleep(SleepBean sleepBean) {
        sleepList.add(sleepBean);
    }

    public ArrayList<SlimmingBean> getSlimmingList() {
        return slimmingtList;
    }
    @Override
    public void addSlimming(SlimmingBean slimmingBean) {
        slimmingtList.add(slimmingBean);
    }

    public ArrayList<Spo2Bean> getSpo2List() {
        return spo2List;
    }
    @Override
    public void addSpo2(Spo2Bean spo2Bean) {
        spo2List.add(spo2Bean);
    }

    public ArrayList<SportBean> getSportList() {
        return sportList;
    }
    @Override
    public void addSport(SportBean sportBean) {
        sportList.add(sportBean);
    }
    @Override
    public void addTtemperatureBean(TemperatureBean temperatureBean) {
        temperaureList.add(temperatureBean);
    }

    /**
     * Leaves every list null, so init() must follow before records are added.
     */
    public AllDeviceDataBeanImpl() {
    }

    protected AllDeviceDataBeanImpl(Parcel in) {
        // Each element class is resolved through the class loader of this class, which also
        // loaded the measurement beans.
        bloodGlcoseList = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
        // Reads must follow the order of writeToParcel exactly; readArrayList is untyped, so
        // swapping two lines would put, for example, sport records into the blood pressure list
        // with no error at read time.
        bloodPressureList = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
        sportList = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
        sleepList = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
        heartList = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
        spo2List = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
        slimmingtList = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
        temperaureList = in.readArrayList(AllDeviceDataBeanImpl.class.getClassLoader());
    }

    public static final Parcelable.Creator<AllDeviceDataBeanImpl> CREATOR = new Parcelable.Creator<AllDeviceDataBeanImpl>() {
        @Override
        public AllDeviceDataBeanImpl createFromParcel(Parcel in) {
            return new AllDeviceDataBeanImpl(in);
        }

        @Override
        public AllDeviceDataBeanImpl[] newArray(int size) {
            return new AllDeviceDataBeanImpl[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A list that is still null is written as a null marker and read back as null, so an
        // object never passed through init() arrives without lists on the other side.
        dest.writeList(bloodGlcoseList);
        dest.writeList(bloodPressureList);
        dest.writeList(sportList);
        dest.writeList(sleepList);
        dest.writeList(heartList);
        dest.writeList(spo2List);
        dest.writeList(slimmingtList);
        dest.writeList(temperaureList);
    }

}
