/*
 * Tracks one raw data session. The constructor opens an appending file only when the config asks
 * for one. queue counts each packet and its bytes and writes the packet while that file is open.
 * clear resets both counts and closes the file, so after clear packets are still counted but no
 * longer written. queue and clear lock the same instance, so a clear cannot close the stream in
 * the middle of a write.
 */
package io.mega.megablelib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Counts the raw packets of one session and, with file output on, appends each to a file.
 */
class MegaRawdataManager {
    private static final String TAG = "MegaRawdataManager";

    private int count;
    private int countFromBle;
    private String filename;
    private FileOutputStream out;

    MegaRawdataManager(MegaRawdataConfig cfg) {
        if (cfg.isFileEnable()) {
            File file = new File(UtilsFile.getFolder(), UtilsFile.getRawdataFileName());
            filename = file.getAbsolutePath();
            try {
                // Append mode, so an existing file of the same name grows instead of being
                // replaced.
                out = new FileOutputStream(file, true);
            } catch (IOException e) {
                // After a failed open, out stays null and packets are counted but not written.
                MLog.e(TAG, "open rawdata file failed: " + e);
            }
        }
    }

    synchronized void queue(byte[] data) {
        if (data == null) return;
        count++;
        countFromBle += data.length;
        if (out != null) {
            try {
                out.write(data);
            } catch (IOException e) {
                MLog.e(TAG, "write rawdata failed: " + e);
            }
        }
    }

    /**
     * packets received
     */
    int getCount() {
        return count;
    }

    /**
     * bytes received
     */
    int getCountFromBle() {
        return countFromBle;
    }

    /**
     * null when file output was off in the config.
     */
    String getFilename() {
        return filename;
    }

    synchronized void clear() {
        count = 0;
        countFromBle = 0;
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                MLog.e(TAG, "close rawdata file failed: " + e);
            }
            // Nulled so that later queue calls skip writing and a second clear does not close the
            // stream again.
            out = null;
        }
    }
}
