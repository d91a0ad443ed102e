package com.zalriria.android.monsters.vimeo;

/* Supplies download and playback state to the VimeoCacheMonitor 
 * and lets it pause or restart the video
 */
public interface VimeoCacheMonitorDelegate
    {
    /**
     * Played and downloaded use the same byte scale, because the monitor compares them directly.
     */
    public long numBytesPlayed();
    public long numBytesDownloaded();
    public boolean isDownloadComplete();
    public void pauseVideo();
    public void restartVideo();
    }
