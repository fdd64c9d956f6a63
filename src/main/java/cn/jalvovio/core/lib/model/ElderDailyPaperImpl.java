/*
 * Holds one day's summary as seven int counters: step sum, sit duration, liveness, today's points,
 * sleep time, valid wear and step frequency. All seven are parcelled as ints in declaration order,
 * and the Parcel constructor reads them back in that same order. Because every field has the same
 * type, a reordering on one side would not fail. It would silently put values into the wrong
 * fields. toString prints all seven in the same order.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderDailyPaperBean;

public class ElderDailyPaperImpl implements ElderDailyPaperBean {

    /**
     * Each counter is a plain int and defaults to 0 when the default constructor is used. No units
     * or ranges are checked on set.
     */
    private int step_sum;
    private int sit_long;
    private int liveness;
    private int point_today;
    private int sleep_time;
    private int valid_wear;
    private int step_freq;

    public ElderDailyPaperImpl() {
        super();
    }


    /**
     * Must mirror writeToParcel one for one. Since all seven reads are readInt, a mismatch shows
     * up only as swapped values, with no error.
     */
    protected ElderDailyPaperImpl(Parcel in) {
        step_sum = in.readInt();
        sit_long = in.readInt();
        liveness = in.readInt();
        point_today = in.readInt();
        sleep_time = in.readInt();
        valid_wear = in.readInt();
        step_freq = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getLiveness() {
        return liveness;
    }

    @Override
    public int getPoint_today() {
        return point_today;
    }

    @Override
    public int getSit_long() {
        return sit_long;
    }

    @Override
    public int getSleep_time() {
        return sleep_time;
    }

    @Override
    public int getStep_freq() {
        return step_freq;
    }

    @Override
    public int getStep_sum() {
        return step_sum;
    }

    @Override
    public int getValid_wear() {
        return valid_wear;
    }

    @Override
    public void setLiveness(int liveness) {
        this.liveness = liveness;
    }

    @Override
    public void setPoint_today(int point_today) {
        this.point_today = point_today;
    }

    @Override
    public void setSit_long(int sit_long) {
        this.sit_long = sit_long;
    }

    @Override
    public void setSleep_time(int sleep_time) {
        this.sleep_time = sleep_time;
    }

    @Override
    public void setStep_freq(int step_freq) {
        this.step_freq = step_freq;
    }

    @Override
    public void setStep_sum(int step_sum) {
        this.step_sum = step_sum;
    }

    @Override
    public void setValid_wear(int valid_wear) {
        this.valid_wear = valid_wear;
    }

    @Override
    public String toString() {
        return "ElderDailyPaperImpl{" +
                "step_sum=" + step_sum +
                ", sit_long=" + sit_long +
                ", liveness=" + liveness +
                ", point_today=" + point_today +
                ", sleep_time=" + sleep_time +
                ", valid_wear=" + valid_wear +
                ", step_freq=" + step_freq +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(step_sum);
        dest.writeInt(sit_long);
        dest.writeInt(liveness);
        dest.writeInt(point_today);
        dest.writeInt(sleep_time);
        dest.writeInt(valid_wear);
        dest.writeInt(step_freq);
    }


    /**
     * Rebuilds instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<ElderDailyPaperImpl> CREATOR = new Parcelable.Creator<ElderDailyPaperImpl>() {
        @Override
        public ElderDailyPaperImpl createFromParcel(Parcel in) {
            return new ElderDailyPaperImpl(in);
        }

        @Override
        public ElderDailyPaperImpl[] newArray(int size) {
            return new ElderDailyPaperImpl[size];
        }
    };

}
