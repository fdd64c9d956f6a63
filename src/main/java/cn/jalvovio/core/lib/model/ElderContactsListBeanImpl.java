/*
 * Wraps a list of ElderContactBeanImpl contacts so it can be parcelled as one object. The list is
 * written with writeTypedList and read back through ElderContactBeanImpl.CREATOR. A null list
 * becomes an empty one on first get.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderContactsListBean;

import java.util.ArrayList;

public class ElderContactsListBeanImpl implements ElderContactsListBean {

    /**
     * Stays null until it is set or read from a Parcel that carried a non-null list.
     */
    private ArrayList<ElderContactBeanImpl> elderContactsBeen;

    public ElderContactsListBeanImpl() {
        super();
    }


    protected ElderContactsListBeanImpl(Parcel in) {
        // Yields null when the sender wrote a null list. The getter covers that case.
        elderContactsBeen = in.createTypedArrayList(ElderContactBeanImpl.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ArrayList getElderContactsBeen() {
        if (elderContactsBeen == null) {
            // Keeps the new empty list, so callers can add to it and the additions stay in this
            // object.
            elderContactsBeen = new ArrayList<ElderContactBeanImpl>();
        }
        return elderContactsBeen;
    }

    @Override
    public void setElderContactsBeen(ArrayList elderContactsBeen) {
        this.elderContactsBeen = elderContactsBeen;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Bypasses the getter, so an untouched null list is written as null.
        dest.writeTypedList(elderContactsBeen);
    }


    public static final Parcelable.Creator<ElderContactsListBeanImpl> CREATOR = new Parcelable.Creator<ElderContactsListBeanImpl>() {
        @Override
        public ElderContactsListBeanImpl createFromParcel(Parcel in) {
            return new ElderContactsListBeanImpl(in);
        }

        @Override
        public ElderContactsListBeanImpl[] newArray(int size) {
            return new ElderContactsListBeanImpl[size];
        }
    };

}
