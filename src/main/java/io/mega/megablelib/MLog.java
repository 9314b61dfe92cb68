/*
 * Wraps Android logging with a global level that is either DEBUG or ERROR. Debug and error
 * messages are also stamped with the time and queued on a single background thread for saving to a
 * file, which keeps file writes in submission order; warn and info go only to logcat. The file
 * executor is created the first time debug is enabled and is never cleared, so error lines keep
 * being saved after debug is turned off.
 */
package io.mega.megablelib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Log 小工具, 支持存储到文件
 */
public class MLog {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARN = 4;
    private static final int ERROR = 5;
    private static final int NOTHING = 6;
    private static ExecutorService executor;
    private static int level = ERROR;

    static void setDebugEnable(boolean enable) {

        // Because level is only ever DEBUG or ERROR, e() always logs, while d(), i() and w() log
        // only in debug mode.
        level = enable ? DEBUG : ERROR;

        // 初始化本地存储的线程池
        if (enable && executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

    }

    static boolean isDebugEnabled() {
        return level == DEBUG;
    }

    public static void d(String TAG, String msg) {
        if (level > DEBUG) return;

        Log.d(TAG + "MLog", msg);

        add("INFO", msg);
    }


    static void e(String TAG, String msg) {
        if (level > ERROR) return;

        Log.e(TAG + "MLog", msg);

        add("ERROR", msg);
    }


    static void w(String TAG, String msg) {
        if (level > WARN) return;

        Log.w(TAG + "MLog", msg);
    }

    static void i(String TAG, String msg) {
        if (level > INFO) return;

        Log.i(TAG + "MLog", msg);
    }

    /**
     * 添加一条日志
     *
     * @param level 等级
     * @param msg   内容
     */
    private static void add(String level, final String msg) {
        final String log = String.format("%s [%s] %s\n", sdf.format(new Date()), level, msg);

        if (executor != null)
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    UtilsFile.saveLog(log);
                }
            });
    }

}
