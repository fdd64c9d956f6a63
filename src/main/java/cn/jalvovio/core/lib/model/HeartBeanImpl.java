/*
 * Holds one heart-rate measurement with its time, profile id, device identifiers and data source,
 * and carries it through a Parcel. The Parcel order is open_profile_id, device_sn, measure_time,
 * heart_rate, device_no, data_source, which differs from the order the fields are declared in;
 * writeToParcel and the Parcel constructor both follow the Parcel order. SPO2BeanImpl uses the
 * same first six slots and adds one more.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.HeartBean;

public class HeartBeanImpl implements HeartBean {
        /**
         * The order of these declarations does not matter to the Parcel; only the read and write
         * sequences do.
         */
        private long measure_time;
        private int open_profile_id;
        private String device_sn;
        private int heart_rate;
        private String device_no;
        private String data_source;

    /**
     * measure_time is read third, after the device_sn string, because that is where writeToParcel
     * puts it; reading it in its declared first place would pull the wrong bytes and shift every
     * later field.
     */
    protected HeartBeanImpl(Parcel in) {
        open_profile_id = in.readInt();
        device_sn = in.readString();
        measure_time = in.readLong();
        heart_rate = in.readInt();
        device_no = in.readString();
        data_source = in.readString();
    }

    public static final Parcelable.Creator<HeartBeanImpl> CREATOR = new Parcelable.Creator<HeartBeanImpl>() {
        @Override
        public HeartBeanImpl createFromParcel(Parcel in) {
            return new HeartBeanImpl(in);
        }

        @Override
        public HeartBeanImpl[] newArray(int size) {
            return new HeartBeanImpl[size];
        }
    };

    /**
     * Gives 0 for the numbers and null for the strings until the setters fill them.
     */
    public HeartBeanImpl() {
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
    }
}
