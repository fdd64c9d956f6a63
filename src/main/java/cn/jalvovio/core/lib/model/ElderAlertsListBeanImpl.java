/*
 * Wraps a list of ElderAlertBeanImpl alerts so the whole list can be parcelled as one object. The
 * list is written as a typed list and rebuilt through ElderAlertBeanImpl.CREATOR. The getter turns
 * a null list into an empty one.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderAlertsListBean;

import java.util.ArrayList;

public class ElderAlertsListBeanImpl implements ElderAlertsListBean {

    /**
     * Null after default construction, or after unparceling a list that was written as null.
     */
    private ArrayList<ElderAlertBeanImpl> elderAlertBeanArrayList;

    public ElderAlertsListBeanImpl() {
        super();
    }


    protected ElderAlertsListBeanImpl(Parcel in) {
        // createTypedArrayList returns null if a null list was written, which is why the getter
        // checks for null.
        elderAlertBeanArrayList = in.createTypedArrayList(ElderAlertBeanImpl.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ArrayList getElderAlertBeanArrayList() {
        if (elderAlertBeanArrayList == null) {
            // Creates the empty list once and keeps it, so later additions by callers stay in this
            // object.
            elderAlertBeanArrayList = new ArrayList<ElderAlertBeanImpl>();
        }
        return elderAlertBeanArrayList;
    }

    @Override
    public void setElderAlertBeanArrayList(ArrayList elderAlertBeanArrayList) {
        this.elderAlertBeanArrayList = elderAlertBeanArrayList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the field directly, so a list that is still null goes out as null.
        dest.writeTypedList(elderAlertBeanArrayList);
    }


    public static final Parcelable.Creator<ElderAlertsListBeanImpl> CREATOR = new Parcelable.Creator<ElderAlertsListBeanImpl>() {
        @Override
        public ElderAlertsListBeanImpl createFromParcel(Parcel in) {
            return new ElderAlertsListBeanImpl(in);
        }

        @Override
        public ElderAlertsListBeanImpl[] newArray(int size) {
            return new ElderAlertsListBeanImpl[size];
        }
    };

}
