/*
 * Wraps a list of ElderWearInfoImpl records for transfer through a Parcel. writeTypedList writes
 * the records, and createTypedArrayList with ElderWearInfoImpl.CREATOR reads them back, so any
 * elements set through the raw-typed setter need to be ElderWearInfoImpl.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderWearInfoList;

import java.util.ArrayList;

public class ElderWearInfoListImpl implements ElderWearInfoList{
    private ArrayList<ElderWearInfoImpl> data;

    protected ElderWearInfoListImpl(Parcel in) {
        data = in.createTypedArrayList(ElderWearInfoImpl.CREATOR);
    }

    public static final Parcelable.Creator<ElderWearInfoListImpl> CREATOR = new Parcelable.Creator<ElderWearInfoListImpl>() {
        @Override
        public ElderWearInfoListImpl createFromParcel(Parcel in) {
            return new ElderWearInfoListImpl(in);
        }

        @Override
        public ElderWearInfoListImpl[] newArray(int size) {
            return new ElderWearInfoListImpl[size];
        }
    };

    @Override
    public ArrayList getData() {
        // Creates the list on first access so callers can add to it directly; a list that was set
        // to null, or read back as null from a Parcel, becomes an empty list here.
        if(data == null){
            data = new ArrayList<>();
        }
        return data;
    }

    @Override
    public void setData(ArrayList data) {
        this.data = data;
    }




    public ElderWearInfoListImpl() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(data);
    }
}
