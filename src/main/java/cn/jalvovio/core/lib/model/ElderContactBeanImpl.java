/*
 * Holds one contact's id, name and mobile and passes them between components as a Parcelable. The
 * no-argument constructor leaves the fields at 0 and null so they can be filled in later. The
 * Parcel constructor, reached through CREATOR, rebuilds an instance by reading back the three
 * values that writeToParcel wrote.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderContactBean;

/**
 * Parcelable contact (relation) entry, filled by Gson from the relation list reply. The Parcel
 * layout is the id int, then the name and mobile strings.
 */
public class ElderContactBeanImpl implements ElderContactBean {

    private int id;
    private String name;
    private String mobile;

    public ElderContactBeanImpl() {
        super();
    }

    /**
     * Order must match writeToParcel.
     */
    protected ElderContactBeanImpl(Parcel in) {
        id = in.readInt();
        name = in.readString();
        mobile = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor or other special object.
        return 0;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMobile() {
        return mobile;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Mirror of the Parcel constructor. Keep both in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mobile);
    }


    /**
     * Parcel finds this public static field by its name CREATOR to rebuild the class, so it must
     * keep that name; newArray only allocates null slots.
     */
    public static final Parcelable.Creator<ElderContactBeanImpl> CREATOR = new Parcelable.Creator<ElderContactBeanImpl>() {
        @Override
        public ElderContactBeanImpl createFromParcel(Parcel in) {
            return new ElderContactBeanImpl(in);
        }

        @Override
        public ElderContactBeanImpl[] newArray(int size) {
            return new ElderContactBeanImpl[size];
        }
    };

}
