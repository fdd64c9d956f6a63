/*
 * Builds per-version plugin file paths under the app's external downloads directory, creating the
 * folders, and hashes a file's bytes with MD5 into a 32-character lowercase hex string, returning
 * null when hashing cannot be done.
 */
package cn.jalvovio.core.lib.codec;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 提供文件操作的相关方法
 *
 */
public class FileUtils {
	/**
	 * 获取插件文件路径，目录不存在时创建目录
	 * @param context
	 * @param versionCode
	 * @param filename
	 * @return
	 */
	public static String getPluginPath(Context context,int versionCode,String filename) {
		String pluginPath=context.getApplicationContext()
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/plugins/"+versionCode;
		File dir = new File(pluginPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return pluginPath+"/"+filename;
    }
	/**
	 * 获取文件md5值
	 * @param file 支持符号链接
	 * @return 小写字符串表示的md5值，计算不成功返回null
	 */
	public static String computeMd5(File file) {
        String hash = null;
		// Directories and missing paths skip hashing, so they also return null.
		if(file.isFile()) {
			byte buffer[] = new byte[1024];
			int len;
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(file);
				// Reads 1024 bytes at a time, and only the len bytes actually read go into the
				// digest.
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Signum 1 keeps the value positive so no minus sign appears, but leading zero bytes
			// are dropped, which the padding loop restores.
			BigInteger bigint = new BigInteger(1, digest.digest());
			hash=bigint.toString(16);
			// 补齐前导零，保证为32位
			while (hash.length() < 32) {
				hash = "0" + hash;
			}
		}
		return hash;
	}
}
