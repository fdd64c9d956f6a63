/*
 * Holds an access token, an open id and an expiry time, and moves them between Android components
 * as a Parcelable. The Parcel constructor reads exactly the order writeToParcel writes: two
 * Strings, then a long. The accessors store and return values unchanged.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.UserTokenBean;

public class UserTokenBeanImpl implements UserTokenBean {
    private String access_token;
    private String open_id;
    /**
     * Kept as the raw long passed to setExpires_time; nothing in this class compares it with the
     * current time.
     */
    private long expires_time;

    public UserTokenBeanImpl() {
    }

    /**
     * Any new field must be added at the same position here and in writeToParcel.
     */
    protected UserTokenBeanImpl(Parcel in) {
        access_token = in.readString();
        open_id = in.readString();
        expires_time = in.readLong();
    }

    public static final Parcelable.Creator<UserTokenBeanImpl> CREATOR = new Parcelable.Creator<UserTokenBeanImpl>() {
        @Override
        public UserTokenBeanImpl createFromParcel(Parcel in) {
            return new UserTokenBeanImpl(in);
        }

        @Override
        public UserTokenBeanImpl[] newArray(int size) {
            return new UserTokenBeanImpl[size];
        }
    };

    @Override
    public String getAccess_token() {
        return access_token;
    }

    public long getExpires_time() {
        return expires_time;
    }

    @Override
    public String getOpen_id() {
        return open_id;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_time(long expires_time) {
        this.expires_time = expires_time;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
        dest.writeString(open_id);
        dest.writeLong(expires_time);
    }
}
