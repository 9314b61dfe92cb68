package io.mega.megablelib;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件存储工具: the SDK's log, synced records and raw data all go to one folder on external storage.
 */
class UtilsFile {
    private static final String TAG = "UtilsFile";
    private static final String FOLDER = "megaBle";
    private static final String LOG_FILE = "megaBleLog.txt";

    static File getFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Appends one line to the SDK's log file.
     */
    static void saveLog(String log) {
        saveDataToSD(log.getBytes(), LOG_FILE, true);
    }

    /**
     * @param fileName a name inside the SDK's folder
     * @param append   false replaces the file
     */
    static void saveDataToSD(byte[] bytes, String fileName, boolean append) {
        try (FileOutputStream out = new FileOutputStream(new File(getFolder(), fileName), append)) {
            out.write(bytes);
        } catch (Exception e) {
            // Not MLog: with debug on, MLog writes through here, and a failing write would loop.
            android.util.Log.e(TAG, "save failed: " + e);
        }
    }

    static String getDataFileName() {
        return "monitor_" + timeStamp() + ".bin";
    }

    static String getDailyDataFileName() {
        return "daily_" + timeStamp() + ".bin";
    }

    static String getRawdataFileName() {
        return "rawdata_" + timeStamp() + ".bin";
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date());
    }
}
