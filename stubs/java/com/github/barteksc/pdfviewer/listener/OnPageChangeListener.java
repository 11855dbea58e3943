/*
 * Stand-in for the PDF viewer library's listener (the library is not served here): see PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
