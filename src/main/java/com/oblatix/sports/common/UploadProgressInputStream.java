/*
 * Wraps an upload's input stream, counting bytes as they are read and giving the transfer listener
 * the running total and the file each time more than 10 KiB has built up since the last report.
 * Both read methods pass their result through countBytes, which adds positive counts and then
 * checks the threshold.
 */
package com.oblatix.sports.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UploadProgressInputStream extends InputStream {

    private InputStream source;
    private long bytesRead;
    private long lastReportedBytes;
    private FTPOption.TransferListener listener;
    private File file;
    private  boolean closed;

    public UploadProgressInputStream(InputStream in, FTPOption.TransferListener listener, File file) {
        source = in;
        bytesRead = 0;
        lastReportedBytes = 0;
        this.listener = listener;
        this.file = file;
        this.closed = false;
    }

    /**
     * End of stream (-1) and zero-length reads add nothing, and the read result is returned
     * unchanged.
     */
    private int countBytes(int read) {
        if (read > 0) {
            bytesRead += read;
        }
        lastReportedBytes = reportProgress(bytesRead, lastReportedBytes);
        return read;
    }

    /**
     * With 8192-byte reads: 8192 is not over 10240, so no report; at 16384 the gap is 16384 and it
     * is reported; at 24576 the gap is 8192, so none; at 32768 it is reported again. The listener
     * must be non-null once the threshold is crossed.
     */
    private long reportProgress(long bytesRead, long lastReportedBytes) {
        if (bytesRead - lastReportedBytes > 10 * 1024) {
            listener.onTransfer("ftp upload loading", bytesRead, file);
            lastReportedBytes = bytesRead;
        }
        return lastReportedBytes;
    }

    /**
     * The wrapped source is not closed here, and a second close does nothing.
     */
    @Override
    public void close() throws IOException {
        super.close();
        if (closed) {
            return;
        }
        closed = true;
    }

    @Override
    public int read() throws IOException {
        int b = source.read();
        // One byte is counted, not its value.
        countBytes(b == -1 ? -1 : 1);
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return countBytes(source.read(buffer, offset, length));
    }
}
