package com.melroria.sweepslankanew;

/**
 * One address of the audio cache: its status, download progress, file path and whether the file is there.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    int progress;
    String filePath = "";
    boolean available;

    /** An item for an address the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isAvailable() {
        return available;
    }
}
