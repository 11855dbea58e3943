package com.taldarel.support;

/**
 * Told on the UI thread when FileHelper.asynchDownloadPdf has finished.
 */
public interface DownloadPdfCompleteListener {
    void onComplete();
}
