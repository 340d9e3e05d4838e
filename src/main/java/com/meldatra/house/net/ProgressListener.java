/*
 * Callback for transfer progress: bytes done, total bytes, and the current ProgressResult status.
 */
package com.meldatra.house.net;

public interface ProgressListener {

    void onProgress(long bytes,long totalBytes,ProgressResult.NetStatus status);
}
