/*
 * Holds one bound device's details (serial and business numbers, names, connection settings,
 * timestamps and a function list) as a Parcelable so it can be passed between Android components.
 * Fields are filled either through the setters or by the Parcel constructor, which reads them in
 * exactly the order writeToParcel writes them. The function list is the only nested value and
 * travels as a typed list of FunctionInfoBeanImpl. getDevcieId derives an identifier from
 * connect_type alone.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.core.lib.codec.ClientDeviceInfo;
import cn.jalvovio.lib.model.BindDeviceBean;

import java.util.ArrayList;

public class BindDeviceBeanImpl implements BindDeviceBean {
    /**
     * Used by the framework, and by BindDeviceListBeanImpl when it reads its typed list, to
     * rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<BindDeviceBeanImpl> CREATOR = new Parcelable.Creator<BindDeviceBeanImpl>() {
        @Override
        public BindDeviceBeanImpl createFromParcel(Parcel in) {
            return new BindDeviceBeanImpl(in);
        }

        @Override
        public BindDeviceBeanImpl[] newArray(int size) {
            return new BindDeviceBeanImpl[size];
        }
    };

    /**
     * Leaves the strings and function_info null and the numbers 0 until the setters run.
     */
    public BindDeviceBeanImpl() {
    }

    /**
     * The field order must mirror writeToParcel one for one, with matching types (string, long or
     * int); a single mismatch shifts every later read and corrupts all the fields after it.
     */
    protected BindDeviceBeanImpl(Parcel in) {
        device_sn = in.readString();
        create_time = in.readLong();
        type_id = in.readInt();
        device_no = in.readString();
        link_type = in.readInt();
        device_name = in.readString();
        connect_name = in.readString();
        update_time = in.readLong();
        logo = in.readString();
        connect_type = in.readInt();
        id = in.readInt();
        current_time = in.readLong();
        // A typed list carries no class names, so the element type comes from
        // FunctionInfoBeanImpl.CREATOR; a list written as null comes back as null here.
        function_info = in.createTypedArrayList(FunctionInfoBeanImpl.CREATOR);
        tips = in.readString();
        validity_date_sim = in.readLong();
        plat = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device_sn);
        dest.writeLong(create_time);
        dest.writeInt(type_id);
        dest.writeString(device_no);
        dest.writeInt(link_type);
        dest.writeString(device_name);
        dest.writeString(connect_name);
        dest.writeLong(update_time);
        dest.writeString(logo);
        dest.writeInt(connect_type);
        dest.writeInt(id);
        dest.writeLong(current_time);
        dest.writeTypedList(function_info);
        dest.writeString(tips);
        dest.writeLong(validity_date_sim);
        dest.writeInt(plat);
    }

    /*功能*/
    private ArrayList<FunctionInfoBeanImpl> function_info;

    public long getCreate_time() {
        return create_time;
    }

    public String getConnect_name() {
        return connect_name;
    }

    public int getConnect_type() {
        return connect_type;
    }

    public String getDevice_name() {
        return device_name;
    }

    public String getDevice_no() {
        return device_no;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    /**
     * Returns the stored list itself as a raw ArrayList rather than a copy; it is null when it was
     * never set or when the parcel it came from held null.
     */
    public ArrayList getFunction_info() {
        return function_info;
    }

    public int getId() {
        return id;
    }

    public int getLink_type() {
        return link_type;
    }

    public String getLogo() {
        return logo;
    }

    public int getType_id() {
        return type_id;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setConnect_name(String connect_name) {
        this.connect_name = connect_name;
    }

    public void setConnect_type(int connect_type) {
        this.connect_type = connect_type;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_no(String device_no) {
        this.device_no = device_no;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    /**
     * Elements must be FunctionInfoBeanImpl instances, because writeToParcel hands this list to
     * writeTypedList as that type; the raw parameter type lets the compiler accept any list.
     */
    public void setFunction_info( ArrayList function_info) {
        this.function_info = function_info;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLink_type(int link_type) {
        this.link_type = link_type;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    /**
     * Depends only on connect_type, not on id or device_sn. For example, connect_type 3 gives
     * "MiaoHealth_3" before conversion. The result is its MD5 as lowercase hex (ClientDeviceInfo.md5).
     */
    public String getDevcieId(){
        StringBuffer convertStr = new StringBuffer();
        convertStr.append("MiaoHealth_");
        convertStr.append(connect_type);
        // falls back to the plain id when encoding fails
        String transDevId = convertStr.toString();
        // Any exception from md5 is swallowed and transDevId keeps the joined text unhashed, so
        // callers always get a string and cannot tell which of the two forms it is.
        try {
            transDevId = ClientDeviceInfo.md5(convertStr.toString());
        } catch (Exception e) {
        }
        return transDevId;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public long getCurrent_time() {
        return current_time;
    }

    public void setCurrent_time(long current_time) {
        this.current_time = current_time;
    }

    public long getValidity_date_sim() {
        return validity_date_sim;
    }

    public void setValidity_date_sim(long validity_date_sim) {
        this.validity_date_sim = validity_date_sim;
    }

    public int getPlat() {
        return plat;
    }

    public void setPlat(int plat) {
        this.plat = plat;
    }

    /**
     * link_type and connect_type are separate fields, each with its own slot in the parcel; only
     * connect_type feeds getDevcieId.
     */
    private String device_sn;//设备序列号
    private long create_time;//创建时间
    private int type_id;//产品类型
    private String device_no;//设备唯一编号 用作业务
    private int link_type;//连接方式
    private String device_name;//设备名称
    private String connect_name;//连接名称
    private long update_time;//更新时间
    private String logo;//设备logo
    private int connect_type;//连接方式
    private int id;//本地记录id
    private long current_time;//服务器当前时间
    private String tips;
    private long validity_date_sim;//终端有效期
    private int plat;//版本平台
}
