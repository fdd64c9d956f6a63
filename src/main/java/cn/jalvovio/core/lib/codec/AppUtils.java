/*
 * Formats numeric timestamp strings with a caller-given pattern and reads boolean meta-data flags
 * from the app's own manifest, using the context held by MiaoCoreApplication; isRealMode reads one
 * fixed key.
 */
package cn.jalvovio.core.lib.codec;

import android.content.pm.PackageManager;

import cn.jalvovio.core.lib.MiaoCoreApplication;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class AppUtils {
    public static String formatTimestamp(String timestamp, String fotmat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(fotmat);

        // The string must be a plain number of milliseconds since the epoch; "0" formats as the
        // epoch start in the device time zone.
        Long tt = Long.parseLong(timestamp);

        return dateFormat.format(new Date(tt));
    }

    public static boolean isRealMode(){
        return readMetaFlag("MIAO_REAL");
    }

    public static boolean readMetaFlag(String key){
        try{
            if(MiaoCoreApplication.getMiaoContext()!=null){
                return MiaoCoreApplication.getMiaoContext().getPackageManager().getApplicationInfo(MiaoCoreApplication.getMiaoContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean(key);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
        // Reached when there is no context or the lookup throws, so the flag defaults to true.
        return true;
    }
}
