/*
 * Describes one update package: a raw JSON string, the version code, version name, MD5 and
 * download URL parsed from it, and a local file path. It is filled either from a JSON string with
 * init(String) or from SharedPreferences with init(int, SharedPreferences), and both routes end in
 * analyze. saveJson writes the JSON and path under keys suffixed with the parsed version code,
 * which is how init(int, ...) finds them later.
 */
package cn.jalvovio.core.lib.model;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.lib.model.UploadPackageBean;

import org.json.JSONObject;

public class UploadPackageBeanImpl implements UploadPackageBean {
    private final String TAG = this.getClass().getSimpleName();
    private String uploadJson;
    private int versionCode;
    private String versionName;
    private String md5;
    private String downloadUrl;
    private String filePath;

    public UploadPackageBeanImpl() {
    }

    protected UploadPackageBeanImpl(Parcel in) {
        uploadJson = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        md5 = in.readString();
        downloadUrl = in.readString();
        filePath = in.readString();
    }

    public static final Parcelable.Creator<UploadPackageBeanImpl> CREATOR = new Parcelable.Creator<UploadPackageBeanImpl>() {
        @Override
        public UploadPackageBeanImpl createFromParcel(Parcel in) {
            return new UploadPackageBeanImpl(in);
        }

        @Override
        public UploadPackageBeanImpl[] newArray(int size) {
            return new UploadPackageBeanImpl[size];
        }
    };

    /**
     * Parses the four keys in order, then prints any failure and swallows it. Parsing stops at the
     * first missing or mistyped key, so a JSON lacking md5 sets versionCode and versionName but
     * leaves md5 and downloadUrl at their old values.
     */
    public void analyze(String uploadJson) {
        try {
            JSONObject jsonObject = new JSONObject(uploadJson);
            versionCode = jsonObject.getInt("versionCode");
            versionName = jsonObject.getString("versionName");
            md5 = jsonObject.getString("md5");
            downloadUrl = jsonObject.getString("downloadUrl");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMd5() {
        // Null or empty gives an empty string; otherwise the value is returned lowercased, e.g.
        // "AB12" becomes "ab12".
        return !TextUtils.isEmpty(md5) ? md5.toLowerCase() : "";
    }

    public String getUploadJson() {
        return uploadJson;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void init(int versionCode, SharedPreferences sp) {
        // The argument only selects the keys: 12 reads "uploadJson_12" and "uploadFile_12". The
        // versionCode field is then set by analyze from the stored JSON. A missing entry yields
        // the default, which fails to parse and leaves the fields unchanged.
        uploadJson = sp.getString("uploadJson_" + versionCode, "");
        filePath = sp.getString("uploadFile_" + versionCode, "");
        Log.e(TAG, "UploadPackageBeanImpl: uploadJson " + uploadJson);
        Log.e(TAG, "UploadPackageBeanImpl: filePath " + filePath);

        analyze(uploadJson);
    }

    public void init(String uploadJson) {
        this.uploadJson = uploadJson;
        analyze(uploadJson);
    }

    public void saveJson(SharedPreferences sp) {
        if (sp != null) {
            // The key uses the versionCode field, so call this after a successful analyze; on a
            // fresh instance that field is 0. commit writes synchronously.
            sp.edit().putString("uploadJson_" + versionCode, uploadJson).commit();
            Log.e(TAG, "saveJson: 保存成功");
        }
        if (sp != null && !TextUtils.isEmpty(filePath)) {
            sp.edit().putString("uploadFile_" + versionCode, filePath).commit();
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uploadJson);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(md5);
        dest.writeString(downloadUrl);
        dest.writeString(filePath);
    }
}
