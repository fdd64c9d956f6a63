/*
 * Holds one device type entry: an id, a name, a logo, a description and a sort number. The Parcel
 * constructor and writeToParcel must use the same order (int, three strings, int), or later fields
 * are read from the wrong position. sort_no is only stored here; nothing in this class sorts by
 * it.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.DeviceTypeBean;

public class DeviceTypeBeanImpl implements DeviceTypeBean {

    private int id;
    private String type_name;
    private String logo;
    private String type_desc;
    private int sort_no;

    public DeviceTypeBeanImpl() {
        super();
    }


    /**
     * Reads id, type_name, logo, type_desc and sort_no in the same order that writeToParcel writes
     * them.
     */
    protected DeviceTypeBeanImpl(Parcel in) {
        id = in.readInt();
        type_name = in.readString();
        logo = in.readString();
        type_desc = in.readString();
        sort_no = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getLogo() {
        return logo;
    }

    @Override
    public int getSort_no() {
        return sort_no;
    }

    @Override
    public String getType_desc() {
        return type_desc;
    }

    @Override
    public String getType_name() {
        return type_name;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public void setSort_no(int sort_no) {
        this.sort_no = sort_no;
    }

    @Override
    public void setType_desc(String type_desc) {
        this.type_desc = type_desc;
    }

    @Override
    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type_name);
        dest.writeString(logo);
        dest.writeString(type_desc);
        dest.writeInt(sort_no);
    }


    /**
     * Rebuilds instances from a Parcel through the protected constructor, as the Parcelable
     * contract requires.
     */
    public static final Parcelable.Creator<DeviceTypeBeanImpl> CREATOR = new Parcelable.Creator<DeviceTypeBeanImpl>() {
        @Override
        public DeviceTypeBeanImpl createFromParcel(Parcel in) {
            return new DeviceTypeBeanImpl(in);
        }

        @Override
        public DeviceTypeBeanImpl[] newArray(int size) {
            return new DeviceTypeBeanImpl[size];
        }
    };

}
