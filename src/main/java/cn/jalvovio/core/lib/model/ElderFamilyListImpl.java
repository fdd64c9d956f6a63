/*
 * Wraps a list of ElderFamilyImpl entries so it can be parcelled as one object. The list is
 * written as a typed list and rebuilt through ElderFamilyImpl.CREATOR, and the getter never
 * returns null.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderFamilyList;

import java.util.ArrayList;

public class ElderFamilyListImpl implements ElderFamilyList {

    /**
     * Null until set, or when a null list was unparceled.
     */
    private ArrayList<ElderFamilyImpl> data;

    public ElderFamilyListImpl() {
        super();
    }


    protected ElderFamilyListImpl(Parcel in) {
        // createTypedArrayList gives null when null was written, hence the check in getData.
        data = in.createTypedArrayList(ElderFamilyImpl.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ArrayList getData() {
        // Stores the new empty list so later additions by callers persist.
        if (data == null) {
            data = new ArrayList<ElderFamilyImpl>();
        }
        return data;
    }

    @Override
    public void setData(ArrayList data) {
        this.data = data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the field directly, so a list never fetched through getData can still be written as
        // null.
        dest.writeTypedList(data);
    }


    public static final Parcelable.Creator<ElderFamilyListImpl> CREATOR = new Parcelable.Creator<ElderFamilyListImpl>() {
        @Override
        public ElderFamilyListImpl createFromParcel(Parcel in) {
            return new ElderFamilyListImpl(in);
        }

        @Override
        public ElderFamilyListImpl[] newArray(int size) {
            return new ElderFamilyListImpl[size];
        }
    };

}
