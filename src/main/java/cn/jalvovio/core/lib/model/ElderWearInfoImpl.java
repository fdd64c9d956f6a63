/*
 * Holds one wear record, made of start and end times, wear and behavior state strings, a remark
 * and a position, and carries it through a Parcel. writeToParcel and the Parcel constructor must
 * handle the six fields in the same order and with the same types, because a Parcel carries no
 * field names. toString prints every field and quotes the strings, so a null string shows as
 * 'null'.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderWearInfo;

public class ElderWearInfoImpl implements ElderWearInfo{


    private long start_time;
    private String wear_state;
    private String behavior_state;
    private long end_time;
    private String remark;
    private String position;//当前位置

    /**
     * Reads in the order start_time, wear_state, behavior_state, end_time, remark, position; a new
     * field must be added at the same point here and in writeToParcel.
     */
    protected ElderWearInfoImpl(Parcel in) {
        start_time = in.readLong();
        wear_state = in.readString();
        behavior_state = in.readString();
        end_time = in.readLong();
        remark = in.readString();
        position = in.readString();
    }

    public static final Parcelable.Creator<ElderWearInfoImpl> CREATOR = new Parcelable.Creator<ElderWearInfoImpl>() {
        @Override
        public ElderWearInfoImpl createFromParcel(Parcel in) {
            return new ElderWearInfoImpl(in);
        }

        @Override
        public ElderWearInfoImpl[] newArray(int size) {
            return new ElderWearInfoImpl[size];
        }
    };

    /**
     * Leaves both longs at 0 and every string null until the setters fill them.
     */
    public ElderWearInfoImpl() {

    }

    @Override
    public String getBehavior_state() {
        return behavior_state;
    }

    @Override
    public long getEnd_time() {
        return end_time;
    }

    @Override
    public String getPosition() {
        return position;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public long getStart_time() {
        return start_time;
    }

    @Override
    public String getWear_state() {
        return wear_state;
    }

    @Override
    public void setBehavior_state(String behavior_state) {

        this.behavior_state = behavior_state;
    }

    @Override
    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    @Override
    public void setPosition(String position) {
        this.position = position;
    }

    @Override
    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    @Override
    public void setWear_state(String wear_state) {
        this.wear_state = wear_state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A long takes eight bytes and a string takes a length-prefixed block, so writing any
        // field as another type would shift every later read.
        dest.writeLong(start_time);
        dest.writeString(wear_state);
        dest.writeString(behavior_state);
        dest.writeLong(end_time);
        dest.writeString(remark);
        dest.writeString(position);
    }

    @Override
    public String toString() {
        return "ElderWearInfoImpl{" +
                "start_time=" + start_time +
                ", wear_state='" + wear_state + '\'' +
                ", behavior_state='" + behavior_state + '\'' +
                ", end_time=" + end_time +
                ", remark='" + remark + '\'' +
                ", position='" + position + '\'' +
                '}';
    }
}
