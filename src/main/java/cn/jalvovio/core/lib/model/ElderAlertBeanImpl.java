/*
 * Holds one alert record: the alert time as a long, latitude and longitude as doubles, three
 * strings (name, position and alert type) and an int status. The Parcel order is alert_time,
 * latitude, name, position, alert_type, longitude, status. Latitude and longitude are therefore
 * not adjacent in the stream, and both sides must keep that exact order. toString prints the same
 * fields in the same order for logging.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderAlertBean;

public class ElderAlertBeanImpl implements ElderAlertBean {

    /**
     * Stored and parcelled as a raw long; no unit conversion or formatting is applied here.
     */
    private long alert_time;
    private double latitude;

    private String name;
    private String position;
    private String alert_type;
    private double longitude;
    private int status;

    public ElderAlertBeanImpl() {
        super();
    }


    /**
     * Follows the writeToParcel order exactly. Note that longitude is read after the three
     * strings, not next to latitude.
     */
    protected ElderAlertBeanImpl(Parcel in) {
        alert_time = in.readLong();
        latitude = in.readDouble();
        name = in.readString();
        position = in.readString();
        alert_type = in.readString();
        longitude = in.readDouble();
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getAlert_time() {
        return alert_time;
    }

    @Override
    public String getAlert_type() {
        return alert_type;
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
    public String getName() {
        return name;
    }

    @Override
    public String getPosition() {
        return position;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setAlert_time(long alert_time) {
        this.alert_time = alert_time;
    }

    @Override
    public void setAlert_type(String alert_type) {
        this.alert_type = alert_type;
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
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "ElderAlertBeanImpl{" +
                "alert_time=" + alert_time +
                ", latitude=" + latitude +
                ", name='" + name + '\'' +
                ", position='" + position + '\'' +
                ", alert_type='" + alert_type + '\'' +
                ", longitude=" + longitude +
                ", status=" + status +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(alert_time);
        dest.writeDouble(latitude);
        dest.writeString(name);
        dest.writeString(position);
        dest.writeString(alert_type);
        dest.writeDouble(longitude);
        dest.writeInt(status);
    }


    /**
     * Used by ElderAlertsListBeanImpl through createTypedArrayList to rebuild each alert in its
     * list.
     */
    public static final Parcelable.Creator<ElderAlertBeanImpl> CREATOR = new Parcelable.Creator<ElderAlertBeanImpl>() {
        @Override
        public ElderAlertBeanImpl createFromParcel(Parcel in) {
            return new ElderAlertBeanImpl(in);
        }

        @Override
        public ElderAlertBeanImpl[] newArray(int size) {
            return new ElderAlertBeanImpl[size];
        }
    };

}
