/*
 * Holds one family entry: two time strings (start_time and start_at), repeat and remind type
 * codes, an id and a content string. Both time values are kept as strings with no parsing or
 * conversion between them. The Parcel order is string, three ints, then two strings, and the
 * constructor reads them back the same way.
 */
package cn.jalvovio.core.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jalvovio.lib.model.ElderFamilyBean;

public class ElderFamilyImpl implements ElderFamilyBean {

    /**
     * Kept as a separate string from start_at; neither is derived from the other here.
     */
    private String start_time;
    private int repeat_type;
    private int remind_type;
    private int id;
    private String start_at;
    private String content;

    public ElderFamilyImpl() {
        super();
    }


    /**
     * The read order must match writeToParcel: start_time, repeat_type, remind_type, id, start_at,
     * content.
     */
    protected ElderFamilyImpl(Parcel in) {
        start_time = in.readString();
        repeat_type = in.readInt();
        remind_type = in.readInt();
        id = in.readInt();
        start_at = in.readString();
        content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getRemind_type() {
        return remind_type;
    }

    @Override
    public int getRepeat_type() {
        return repeat_type;
    }

    @Override
    public String getStart_at() {
        return start_at;
    }

    @Override
    public String getStart_time() {
        return start_time;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setRemind_type(int remind_type) {
        this.remind_type = remind_type;
    }

    @Override
    public void setRepeat_type(int repeat_type) {
        this.repeat_type = repeat_type;
    }

    @Override
    public void setStart_at(String start_at) {
        this.start_at = start_at;
    }

    @Override
    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start_time);
        dest.writeInt(repeat_type);
        dest.writeInt(remind_type);
        dest.writeInt(id);
        dest.writeString(start_at);
        dest.writeString(content);
    }


    /**
     * Used by ElderFamilyListImpl's createTypedArrayList to rebuild each entry.
     */
    public static final Parcelable.Creator<ElderFamilyImpl> CREATOR = new Parcelable.Creator<ElderFamilyImpl>() {
        @Override
        public ElderFamilyImpl createFromParcel(Parcel in) {
            return new ElderFamilyImpl(in);
        }

        @Override
        public ElderFamilyImpl[] newArray(int size) {
            return new ElderFamilyImpl[size];
        }
    };

}
