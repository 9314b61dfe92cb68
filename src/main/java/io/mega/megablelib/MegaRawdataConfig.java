package io.mega.megablelib;

/**
 * Settings for a raw data session (enableRawdataSpo / enableRawdataPulse).
 */
public class MegaRawdataConfig {
    /**
     * true: each raw packet is also written to a file, whose path reaches onRawdataPath.
     */
    private boolean fileEnable;

    public MegaRawdataConfig(boolean fileEnable) {
        this.fileEnable = fileEnable;
    }

    public boolean isFileEnable() {
        return fileEnable;
    }
}
