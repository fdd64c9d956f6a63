/*
 * Holds one page of device results: the page number, page size, total, total pages, and that
 * page's DeviceBeanImpl list. The four ints are parcelled in field order, followed by the list as
 * a typed list. Each element is written by its own writeToParcel and read back through
 * DeviceBeanImpl.CREATOR, so the read and write order must stay in step.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.DeviceListBean;

import java.util.ArrayList;

public class DeviceListBeanImpl implements DeviceListBean {

    private int page_no;
    private int page_size;
    private int total;
    private int total_page;
    /**
     * Null until set or unparceled. getData replaces null with an empty list on first access.
     */
    private ArrayList<DeviceBeanImpl> data;

    public DeviceListBeanImpl() {
        super();
    }


    protected DeviceListBeanImpl(Parcel in) {
        page_no = in.readInt();
        page_size = in.readInt();
        total = in.readInt();
        total_page = in.readInt();
        // createTypedArrayList returns null when a null list was written, so data can be null
        // after unparceling.
        data = in.createTypedArrayList(DeviceBeanImpl.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ArrayList getData() {
        // Creates and keeps an empty list, so callers never get null and anything they add to the
        // list stays in this object.
        if (data == null) {
            data = new ArrayList<DeviceBeanImpl>();
        }
        return data;
    }

    @Override
    public int getPage_no() {
        return page_no;
    }

    @Override
    public int getPage_size() {
        return page_size;
    }

    @Override
    public int getTotal() {
        return total;
    }

    @Override
    public int getTotal_page() {
        return total_page;
    }

    @Override
    public void setData(ArrayList data) {
        this.data = data;
    }

    @Override
    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    @Override
    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    @Override
    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page_no);
        dest.writeInt(page_size);
        dest.writeInt(total);
        dest.writeInt(total_page);
        // Reads this field directly rather than calling getData, so a null list is written as null
        // and comes back as null.
        dest.writeTypedList(data);
    }


    public static final Parcelable.Creator<DeviceListBeanImpl> CREATOR = new Parcelable.Creator<DeviceListBeanImpl>() {
        @Override
        public DeviceListBeanImpl createFromParcel(Parcel in) {
            return new DeviceListBeanImpl(in);
        }

        @Override
        public DeviceListBeanImpl[] newArray(int size) {
            return new DeviceListBeanImpl[size];
        }
    };

}
