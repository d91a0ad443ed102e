/*
 * Callback interface for a streamed file fetch to report failure, the finished path, expected size
 * and progress, and to trigger playback.
 */
package com.zalriria.android.cache;

public interface FetchStreamedFileDelegate {



    public void onFetchError(String msg);
    public void onFetchSuccess (String path);
    public void setTotalBytesExpected(int size);
    public void updateBuffering(int value);
    public void updateBytesDownloaded(long value);
    public void startPlaying();
    public void dispatchStartPlayingMsg();

}
