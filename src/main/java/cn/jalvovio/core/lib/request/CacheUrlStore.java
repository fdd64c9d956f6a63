/*
 * Persists request data as files in cn.jalvovio.lib/cache/urls/ under the app's files directory,
 * and lists, reads and deletes them. saveToFile names GET and POST files <millis>_GET.dat and
 * <millis>_POST.dat, the suffixes getCacheFiles filters on, so CacheUrlSender can find and replay
 * them. Most errors are swallowed: reads give an empty string, writes and deletes give false, and
 * listing gives an empty list.
 */
package cn.jalvovio.core.lib.request;

import android.text.TextUtils;
import android.util.Log;

import cn.jalvovio.core.lib.MiaoCoreApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存请求失败的URLs
 */
public class CacheUrlStore {
    private final String TAG = getClass().getSimpleName();

    private static CacheUrlStore instance;

    private CacheUrlStore() {
    }

    public static CacheUrlStore getInstance() {
        if (instance == null) {
            instance = new CacheUrlStore();
        }
        return instance;
    }

    /**
     * Used in finally blocks after an explicit close; closing a stream that is already closed has
     * no effect.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取本地缓存json
     */
    public String readFile(String filePath) {
        // Returns an empty string, never null, for an empty path, a missing file or any read
        // error.
        String data = "";
        if (TextUtils.isEmpty(filePath))
            return data;
        FileReader fileReader = null;
        try {
            File file = new File(filePath);
            if (!file.exists())
                return data;
            StringBuffer buffer = new StringBuffer();
            char[] ch = new char[1024];
            int len;
            fileReader = new FileReader(file);
            while ((len = fileReader.read(ch)) != -1) {
                buffer.append(ch, 0, len);
            }
            fileReader.close();
            data = buffer.toString();
        } catch (Exception e) {
        } finally {
            closeQuietly(fileReader);
        }
        return data;
    }


    /**
     * json数据存本地
     */
    public void saveToFile(String jsonString, String type) {
        // An empty type writes nothing.
        if (TextUtils.isEmpty(type)) {
            return;
        }

        // 其他类型直接作为文件名
        String fileName = type;
        if (type.equals("POST")) {
            // Two saves of the same type in the same millisecond get the same name, and the later
            // one overwrites the earlier.
            fileName = System.currentTimeMillis() + "_POST.dat";
        } else if (type.equals("GET")) {
            fileName = System.currentTimeMillis() + "_GET.dat";

        }

        // append is false, so an existing file with that name is replaced.
        writeToFile(jsonString, fileName, false);
    }

    public boolean writeToFile(String data, String fileName,
                               boolean append) {
        boolean succ = false;
        // Without an application context getCacheDir is empty, so fileName is used as a path on
        // its own.
        String FileName = getCacheDir() + fileName;
        Log.i(TAG, "请求失败缓存url===" + FileName);
        if (TextUtils.isEmpty(FileName) || TextUtils.isEmpty(data))
            return succ;

        FileWriter fileWriter = null;
        try {
            // createFile makes any missing parent directories and an empty file; if the file still
            // does not exist afterwards, nothing is written.
            File file = createFile(FileName);
            Log.i(TAG, "创建文件==file.exists()==" + FileName + "  " + file.exists());
            if (!file.exists()) {
                Log.i(TAG, "创建文件失败");
                return succ;
            }

            fileWriter = new FileWriter(file, append);
            fileWriter.write(data);
            fileWriter.flush();
            fileWriter.close();

            // Set only after write, flush and close all succeed; any exception leaves it false.
            succ = true;
        } catch (Exception ignored) {
        } finally {
            closeQuietly(fileWriter);
        }
        return succ;
    }

    public File createFile(String fileName) throws IOException {
        if (TextUtils.isEmpty(fileName))
            throw new IOException("文件路径为空");
        File file = new File(fileName);
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        if (!file.exists())
            file.createNewFile();
        return file;
    }

    public String getCacheDir() {
        if (MiaoCoreApplication.getMiaoContext() != null)
            return getCacheDirPath();
        // An empty result makes writeToFile use the bare file name and makes getCacheFiles return
        // an empty list.
        return "";
    }

    /**
     * 缓存URL的文件.
     */
    public String getCacheDirPath() {
        // Ends with a slash so that a file name can be appended directly; it requires an
        // application context, which getCacheDir checks for first.
        return MiaoCoreApplication.getMiaoContext().getFilesDir()
                .getAbsolutePath()
                + "/cn.jalvovio.lib/cache/urls/";
    }

    /**
     * Deletes a directory tree depth first, stopping at the first child that cannot be deleted and
     * returning false; a path naming a plain file is deleted directly, and a missing path returns
     * false.
     */
    public boolean deleteDirectory(String sPath) {
        boolean flag;

        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }

        File dirFile = new File(sPath);
        if (!dirFile.exists()) {
            return false;
        }
        if (!dirFile.isDirectory()) {
            return dirFile.delete();
        }

        flag = true;

        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {

                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }

            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            return false;
        }

        // Reached only when every child was removed, so the directory is now empty and can be
        // deleted.
        return dirFile.delete();
    }

    /**
     * 查看缓存文件夹下所有缓存请求文件
     */
    public List<String> getCacheFiles() {
        String path = getCacheDir();
        List<String> files = new ArrayList<String>();
        try {
            File f = new File(path);
            // If the directory is missing, listFiles returns null; the exception this causes is
            // caught and an empty list is returned.
            File[] allChildFiles = f.listFiles();
            for (int i = 0; i < allChildFiles.length; i++) {
                File currentFile = allChildFiles[i];
                if (currentFile.isDirectory()) {
                    continue;
                } else {
                    String childFilePath = currentFile.getPath();
                    // Only top-level files ending in _POST.dat or _GET.dat are listed;
                    // subdirectories are skipped, and so are files that saveToFile wrote under a
                    // custom type unless that name has one of these endings.
                    if (childFilePath.trim().endsWith("_POST.dat") || childFilePath.trim().endsWith("_GET.dat")) {
                        files.add(childFilePath);
                    } else {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
        }
        return files;
    }

    /**
     * Returns false for a directory or a missing path, and otherwise whether the delete succeeded.
     */
    public boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且存在则进行删除
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * 删除列表中的缓存请求文件
     */
    public void deleteCacheFiles(List<String> paths) {
        // The results of deleteFile are ignored, so paths that fail or no longer exist are passed
        // over without notice.
        for (String path : paths) {
            deleteFile(path);
        }
    }
}
