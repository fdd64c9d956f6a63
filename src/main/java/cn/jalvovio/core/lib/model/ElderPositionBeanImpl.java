/*
 * Holds one position fix: a coordinate system code, latitude and longitude, accuracy, a position
 * text, a state string and a position time. Latitude and longitude are stored as given, with no
 * conversion between coordinate systems. The Parcel order is int, double, int, two strings,
 * double, long. The constructor reads fields in that same sequence, so latitude and longitude sit
 * apart in the stream. toString prints the fields in that same order.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderPositionBean;

public class ElderPositionBeanImpl implements ElderPositionBean {

    /**
     * An int code stored alongside the coordinates; nothing in this class reads it to transform
     * them.
     */
    private int coordinate_system;
    private double latitude;
    /**
     * Stored as an int, so any fractional accuracy from a source is not kept here.
     */
    private int accuracy;
    private String position;
    private String state;
    private double longitude;
    /**
     * A long copied as-is; no unit or time zone handling happens in this class.
     */
    private long position_time;

    public ElderPositionBeanImpl() {
        super();
    }


    /**
     * Must match writeToParcel. Longitude is read after the two strings, not right after latitude.
     */
    protected ElderPositionBeanImpl(Parcel in) {
        coordinate_system = in.readInt();
        latitude = in.readDouble();
        accuracy = in.readInt();
        position = in.readString();
        state = in.readString();
        longitude = in.readDouble();
        position_time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getAccuracy() {
        return accuracy;
    }

    @Override
    public int getCoordinate_system() {
        return coordinate_system;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getPosition() {
        return position;
    }

    @Override
    public long getPosition_time() {
        return position_time;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void setCoordinate_system(int coordinate_system) {
        this.coordinate_system = coordinate_system;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public void setPosition_time(long position_time) {
        this.position_time = position_time;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ElderPositionBeanImpl{" +
                "coordinate_system=" + coordinate_system +
                ", latitude=" + latitude +
                ", accuracy=" + accuracy +
                ", position='" + position + '\'' +
                ", state='" + state + '\'' +
                ", longitude=" + longitude +
                ", position_time=" + position_time +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(coordinate_system);
        dest.writeDouble(latitude);
        dest.writeInt(accuracy);
        dest.writeString(position);
        dest.writeString(state);
        dest.writeDouble(longitude);
        dest.writeLong(position_time);
    }


    /**
     * Rebuilds instances from a Parcel through the protected constructor, as the Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<ElderPositionBeanImpl> CREATOR = new Parcelable.Creator<ElderPositionBeanImpl>() {
        @Override
        public ElderPositionBeanImpl createFromParcel(Parcel in) {
            return new ElderPositionBeanImpl(in);
        }

        @Override
        public ElderPositionBeanImpl[] newArray(int size) {
            return new ElderPositionBeanImpl[size];
        }
    };

}
