/*
 * Sends a file as an OkHttp request body and reports upload progress. writeTo copies the file into
 * the sink chunk by chunk and flushes each chunk, so the count follows the bytes passed on, then
 * gives the running total to the listener. contentLength is the file size, so the two together
 * give a fraction.
 */
package com.prirovio.stand.alone;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A file as a request body that reports, after each chunk written, the bytes of this file sent so
 * far. Writing happens on the upload thread.
 */
public class CountingFileRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 2048;

    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;
            // Each read takes at most SEGMENT_SIZE bytes and returns -1 at end of file; a
            // 5000-byte file would report 2048, 4096, then 5000.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();
                if (listener != null)
                    listener.transferred(total);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
