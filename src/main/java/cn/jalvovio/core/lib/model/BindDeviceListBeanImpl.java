/*
 * Wraps one page of bound devices together with its paging counters as a Parcelable, with the
 * devices carried as a typed list of BindDeviceBeanImpl. getData never returns null, because it
 * creates an empty list on demand, and that also covers a null list read back from a parcel.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.BindDeviceListBean;

import java.util.ArrayList;

public class BindDeviceListBeanImpl implements BindDeviceListBean {

    public static final Parcelable.Creator<BindDeviceListBeanImpl> CREATOR = new Parcelable.Creator<BindDeviceListBeanImpl>() {
        @Override
        public BindDeviceListBeanImpl createFromParcel(Parcel in) {
            return new BindDeviceListBeanImpl(in);
        }

        @Override
        public BindDeviceListBeanImpl[] newArray(int size) {
            return new BindDeviceListBeanImpl[size];
        }
    };

    public BindDeviceListBeanImpl() {
    }

    protected BindDeviceListBeanImpl(Parcel in) {
        page_no = in.readInt();
        page_size = in.readInt();
        total = in.readInt();
        total_page = in.readInt();
        // Rebuilt with BindDeviceBeanImpl.CREATOR because the typed list written below carries no
        // class names; it comes back null if null was written.
        data = in.createTypedArrayList(BindDeviceBeanImpl.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page_no);
        dest.writeInt(page_size);
        dest.writeInt(total);
        dest.writeInt(total_page);
        dest.writeTypedList(data);
    }

    public int getPage_no() {
        return page_no;
    }

    public void setPage_no(int page_no) {
        this.page_no = page_no;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal_page() {
        return total_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    public ArrayList getData() {
        // After setData(null), or after reading a parcel that held null, the first call stores a
        // new empty list, so later adds through the returned reference are kept.
        if (data == null) data = new ArrayList<BindDeviceBeanImpl>();
        return data;
    }

    /**
     * Takes a raw list whose elements must be BindDeviceBeanImpl, since writeToParcel writes them
     * as that type.
     */
    public void setData(ArrayList data) {
        this.data = data;
    }

    private int page_no;
    private int page_size;
    private int total;
    private int total_page;
    private ArrayList<BindDeviceBeanImpl> data;
}
