/*
 * Pairs an integer id with a name and carries the pair through a Parcel; writeToParcel writes the
 * int and then the string, and the Parcel constructor reads them back in that same order.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.FunctionInfoBean;

public class FunctionInfoBeanImpl implements FunctionInfoBean {
    private int functional_id;
    private String functional_name;


    /**
     * Swapping these two reads would make readString treat the int's bytes as a string length, so
     * the order here has to follow writeToParcel.
     */
    protected FunctionInfoBeanImpl(Parcel in) {
        functional_id = in.readInt();
        functional_name = in.readString();
    }

    public static final Parcelable.Creator<FunctionInfoBeanImpl> CREATOR = new Parcelable.Creator<FunctionInfoBeanImpl>() {
        @Override
        public FunctionInfoBeanImpl createFromParcel(Parcel in) {
            return new FunctionInfoBeanImpl(in);
        }

        @Override
        public FunctionInfoBeanImpl[] newArray(int size) {
            return new FunctionInfoBeanImpl[size];
        }
    };

    /**
     * Leaves the id at 0 and the name null until the setters run.
     */
    public FunctionInfoBeanImpl() {

    }

    @Override
    public int getFunctional_id() {
        return functional_id;
    }

    @Override
    public String getFunctional_name() {
        return functional_name;
    }

    @Override
    public void setFunctional_id(int functional_id) {
        this.functional_id = functional_id;
    }

    @Override
    public void setFunctional_name(String functional_name) {
        this.functional_name = functional_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(functional_id);
        dest.writeString(functional_name);
    }
}
