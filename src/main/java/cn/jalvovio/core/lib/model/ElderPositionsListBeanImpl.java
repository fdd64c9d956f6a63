/*
 * Wraps a list of ElderPositionBeanImpl items so the list can travel through a Parcel as one
 * object. writeToParcel hands the list to writeTypedList, and the Parcel constructor rebuilds it
 * with ElderPositionBeanImpl.CREATOR, so every element must use that class's layout. The getter
 * never returns null, because it swaps in an empty list the first time it finds none.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderPositionsListBean;

import java.util.ArrayList;

public class ElderPositionsListBeanImpl implements ElderPositionsListBean {
    private ArrayList<ElderPositionBeanImpl> elderPositionBeanArrayList;

    /**
     * A null list written by writeTypedList comes back as null here, and
     * getElderPositionBeanArrayList then turns it into an empty list.
     */
    protected ElderPositionsListBeanImpl(Parcel in) {
        elderPositionBeanArrayList = in.createTypedArrayList(ElderPositionBeanImpl.CREATOR);
    }

    public static final Parcelable.Creator<ElderPositionsListBeanImpl> CREATOR = new Parcelable.Creator<ElderPositionsListBeanImpl>() {
        @Override
        public ElderPositionsListBeanImpl createFromParcel(Parcel in) {
            return new ElderPositionsListBeanImpl(in);
        }

        @Override
        public ElderPositionsListBeanImpl[] newArray(int size) {
            return new ElderPositionsListBeanImpl[size];
        }
    };

    public ElderPositionsListBeanImpl() {

    }

    @Override
    public ArrayList getElderPositionBeanArrayList() {
        if (elderPositionBeanArrayList == null) {
            elderPositionBeanArrayList = new ArrayList<>();
        }
        return elderPositionBeanArrayList;
    }

    @Override
    public void setElderPositionBeanArrayList(ArrayList elderPositionBeanArrayList) {
        this.elderPositionBeanArrayList = elderPositionBeanArrayList;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(elderPositionBeanArrayList);
    }
}
