package cn.jalvovio.lib.model;

import android.os.Parcelable;

/**
 * 测量数据等结果对象的共同标记，可 Parcel 传递
 */
public interface DataBean extends Parcelable {
}
