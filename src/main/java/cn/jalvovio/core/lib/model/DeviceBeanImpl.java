/*
 * Holds one device record, with a getter and setter for each field, and carries it through an
 * Android Parcel. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. Swapping or inserting a field on one side only shifts every later read onto the
 * wrong bytes. function_info is nested as a list that is written with writeList and read back with
 * readList. getDevcieId does not read a stored id: it derives one from connect_type on every call.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.core.lib.codec.ClientDeviceInfo;
import cn.jalvovio.lib.model.DeviceBean;

import java.util.ArrayList;

public class DeviceBeanImpl implements DeviceBean {

    private String device_sn;
    private String device_name;

    private String device_des;
    private String des_url;
    private int bindnum;
    private int isbind;
    private int ishot;
    private int connect_type;
    private String connect_name;
    private String logo;
    private int sort_no;
    private int link_type;

    /**
     * Declared with FunctionInfoBeanImpl elements, but the getter and setter expose it as a raw
     * ArrayList. A default-constructed instance keeps it null until setFunction_info is called.
     */
    private ArrayList<FunctionInfoBeanImpl> function_info;

    public DeviceBeanImpl() {
        super();
    }


    /**
     * Used only by CREATOR. The read order mirrors writeToParcel field for field: four strings,
     * four ints, two strings, one int, the list, then link_type.
     */
    protected DeviceBeanImpl(Parcel in) {
        device_sn = in.readString();
        device_name = in.readString();
        device_des = in.readString();
        des_url = in.readString();
        bindnum = in.readInt();
        isbind = in.readInt();
        ishot = in.readInt();
        connect_type = in.readInt();
        connect_name = in.readString();
        logo = in.readString();
        sort_no = in.readInt();
        // readList fills a list it is given rather than creating one, so an empty list is made
        // first. As a result, function_info is never null after this constructor, even when the
        // sender's field was null.
        function_info = new ArrayList<FunctionInfoBeanImpl>();
        // Passing FunctionInfoBeanImpl's class loader lets readList resolve the element class
        // while rebuilding the list.
        in.readList(function_info, FunctionInfoBeanImpl.class.getClassLoader());
        // link_type comes after the list in both the read and write order, not in its declaration
        // position, so it must stay last on both sides.
        link_type = in.readInt();
    }


    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are flattened into the parcel.
        return 0;
    }

    @Override
    public int getBindnum() {
        return bindnum;
    }

    @Override
    public String getConnect_name() {
        return connect_name;
    }

    @Override
    public int getConnect_type() {
        return connect_type;
    }

    @Override
    public String getDes_url() {
        return des_url;
    }

    /**
     * Builds "MiaoHealth_" followed by connect_type, so a connect_type of 2 gives "MiaoHealth_2".
     * It is then replaced by its MD5 as lowercase hex (ClientDeviceInfo.md5). If that step throws,
     * the plain unencoded string is returned instead, so callers may get either form.
     */
    @Override
    public String getDevcieId() {
        String devcieId = "MiaoHealth_" + connect_type;
        try {
            devcieId = ClientDeviceInfo.md5(devcieId);
        } catch (Exception e) {

        }
        return devcieId;
    }

    @Override
    public String getDevice_des() {
        return device_des;
    }

    @Override
    public String getDevice_name() {
        return device_name;
    }
    @Override
    public String getDevice_sn() {
        return device_sn;
    }

    @Override
    public ArrayList getFunction_info() {
        // Returns the live list rather than a copy, so changes by the caller show up in later
        // parcelling.
        return function_info;
    }

    @Override
    public int getIsbind() {
        return isbind;
    }

    @Override
    public int getIshot() {
        return ishot;
    }

    @Override
    public int getLink_type() {
        return link_type;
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
    public void setBindnum(int bindnum) {
        this.bindnum = bindnum;
    }

    @Override
    public void setConnect_name(String connect_name) {
        this.connect_name = connect_name;
    }

    @Override
    public void setConnect_type(int connect_type) {
        this.connect_type = connect_type;
    }

    @Override
    public void setDes_url(String des_url) {
        this.des_url = des_url;
    }

    @Override
    public void setDevice_des(String device_des) {
        this.device_des = device_des;
    }

    @Override
    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    @Override
    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    @Override
    public void setFunction_info(ArrayList function_info) {
        // Stores the caller's reference as given, with no copy and no element type check.
        this.function_info = function_info;
    }

    @Override
    public void setIsbind(int isbind) {
        this.isbind = isbind;
    }

    @Override
    public void setIshot(int ishot) {
        this.ishot = ishot;
    }

    @Override
    public void setLink_type(int link_type) {
        this.link_type = link_type;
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
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device_sn);
        dest.writeString(device_name);
        dest.writeString(device_des);
        dest.writeString(des_url);
        dest.writeInt(bindnum);
        dest.writeInt(isbind);
        dest.writeInt(ishot);
        dest.writeInt(connect_type);
        dest.writeString(connect_name);
        dest.writeString(logo);
        dest.writeInt(sort_no);
        // Paired with in.readList in the constructor, so the list must stay between sort_no and
        // link_type.
        dest.writeList(function_info);
        dest.writeInt(link_type);
    }


    /**
     * Lets Parcel and typed-list readers, such as DeviceListBeanImpl's createTypedArrayList,
     * rebuild DeviceBeanImpl objects.
     */
    public static final Parcelable.Creator<DeviceBeanImpl> CREATOR = new Parcelable.Creator<DeviceBeanImpl>() {
        @Override
        public DeviceBeanImpl createFromParcel(Parcel in) {
            return new DeviceBeanImpl(in);
        }

        @Override
        public DeviceBeanImpl[] newArray(int size) {
            return new DeviceBeanImpl[size];
        }
    };

}
