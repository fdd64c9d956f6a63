/*
 * Holds one blood-oxygen reading with its heart rate, time, profile id, device identifiers and
 * data source, and carries it through a Parcel. The first six Parcel slots match HeartBeanImpl's
 * order (open_profile_id, device_sn, measure_time, heart_rate, device_no, data_source), and
 * blood_oxygen follows as a seventh int. writeToParcel and the Parcel constructor have to stay in
 * step, because a Parcel holds no field names.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.Spo2Bean;

public class SPO2BeanImpl implements Spo2Bean {
        private long measure_time;
        private int open_profile_id;
        private String device_sn;
        private int heart_rate;
        private String device_no;
        private String data_source;
        private int blood_oxygen;

    /**
     * Strings are read with readString, which returns null for a string that writeString wrote as
     * null.
     */
    protected SPO2BeanImpl(Parcel in) {
        open_profile_id = in.readInt();
        device_sn = in.readString();
        measure_time = in.readLong();
        heart_rate = in.readInt();
        device_no = in.readString();
        data_source = in.readString();
        // Read last to match its last place in writeToParcel; a new field inserted anywhere else
        // has to be moved to the same point in both methods.
        blood_oxygen = in.readInt();
    }

    public static final Parcelable.Creator<SPO2BeanImpl> CREATOR = new Parcelable.Creator<SPO2BeanImpl>() {
        @Override
        public SPO2BeanImpl createFromParcel(Parcel in) {
            return new SPO2BeanImpl(in);
        }

        @Override
        public SPO2BeanImpl[] newArray(int size) {
            return new SPO2BeanImpl[size];
        }
    };

    /**
     * Leaves every number at 0 and every string null until the setters run.
     */
    public SPO2BeanImpl() {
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
        public int getHeart_rate() {
            return heart_rate;
        }

        @Override
        public long getMeasure_time() {
            return measure_time;
        }

        @Override
        public int getOpen_profile_id() {
            return open_profile_id;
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
        public void setHeart_rate(int heart_rate) {
            this.heart_rate = heart_rate;
        }

        @Override
        public void setMeasure_time(long measure_time) {
            this.measure_time = measure_time;
        }

        @Override
        public void setOpen_profile_id(int open_profile_id) {
            this.open_profile_id = open_profile_id;
        }

    @Override
    public int getBlood_oxygen() {
        return blood_oxygen;
    }

    @Override
    public void setBlood_oxygen(int blood_oxygen) {
        this.blood_oxygen = blood_oxygen;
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
        dest.writeInt(heart_rate);
        dest.writeString(device_no);
        dest.writeString(data_source);
        // Written as a four-byte int; a reading of 97 comes back as 97 only because readInt sits
        // at the same seventh slot.
        dest.writeInt(blood_oxygen);
    }
}
