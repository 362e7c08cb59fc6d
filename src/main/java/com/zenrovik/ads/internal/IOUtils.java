/*
 * Writes an OkHttp response body to a file, either whole or resumed at an offset through a
 * memory-mapped region, and closes streams while only logging their failures. Both writers always
 * close what they opened and report success as a boolean instead of throwing.
 */
package com.zenrovik.ads.internal;

import com.zenrovik.ads.internal.model.DownloadItem;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import okhttp3.ResponseBody;

public class IOUtils {

    /**
     * Bytes copied per read; the body is streamed through this buffer and never held whole.
     */
    private final static int BUFFER_SIZE = 4 * 1024;

    private IOUtils() {
    }

    /**
     * Resumes a download by writing the body at offset item.getProgress(); a progress of 0 means a
     * fresh start, so any old file is removed first. Returns false on any failure.
     */
    public static boolean writeResponseBodyToFile(ResponseBody body, File toFile, DownloadItem item) {
        boolean writeSuccess = false;
        // Taken before the try, so it is closed in finally even if opening the file fails.
        InputStream inputStream = body.byteStream();

        long progress = item.getProgress();
        long contentLength = item.getContentLength();
        // Without this, bytes from an old file beyond what this body writes would survive into the
        // new one.
        if (progress == 0 && toFile.exists()) {
            toFile.delete();
        }
        RandomAccessFile randomAccessFile = null;
        try {
            // "rwd" makes each content write reach storage synchronously.
            randomAccessFile = new RandomAccessFile(toFile, "rwd");

            // Mapping READ_WRITE past the end grows the file to contentLength. E.g. progress 400
            // and contentLength 1000 map 600 bytes at offset 400; a body longer than that makes
            // put throw, and the method returns false.
            FileChannel fileChannel = randomAccessFile.getChannel();

            // write the remaining bytes after the already downloaded part
            MappedByteBuffer mappedByteBuffer =
                    fileChannel.map(FileChannel.MapMode.READ_WRITE, progress, contentLength - progress);

            // Each chunk goes into the mapping in order, so after n bytes the write position is
            // progress + n in the file.
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                mappedByteBuffer.put(buffer, 0, read);
            }

            // Reached only when every read and put succeeded.
            writeSuccess = true;
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
        } finally {
            // Closing the stream and the body releases the HTTP connection; the file is closed
            // last.
            IOUtils.closeStream(inputStream);
            IOUtils.closeStream(body);
            IOUtils.closeStream(randomAccessFile);
        }
        return writeSuccess;
    }

    /**
     * Replaces any existing file with the whole body. On failure it returns false and may leave a
     * partial file behind.
     */
    public static boolean writeResponseBodyToFile(ResponseBody body, File toFile) {

        boolean writeSuccess = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            if (toFile.exists()) {
                toFile.delete();
            }

            inputStream = body.byteStream();

            // Creates or truncates the file and fails if the parent folder is missing, which is
            // why WebViewCacheInterceptor.fetch makes its folder before calling.
            outputStream = new FileOutputStream(toFile);

            byte[] buffer = new byte[BUFFER_SIZE];

            int read;
            while (-1 != (read = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, read);
            }
            // Flushed inside the try so a flush failure is reported as false instead of being lost
            // in closeStream.
            outputStream.flush();
            writeSuccess = true;
        } catch (Throwable throwable) {
            Log.printStackTrace(throwable);
        } finally {
            IOUtils.closeStream(inputStream);
            IOUtils.closeStream(outputStream);
        }
        return writeSuccess;
    }

    /**
     * Null is skipped, and a failure to close is only logged.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable throwable) {
                Log.printStackTrace(throwable);
            }
        }
    }
}
