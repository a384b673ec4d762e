package com.draderen.guccimaneofflinealbums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file. The bytes go to a ".part" file beside it, which becomes the
 * file only when the whole body has arrived.
 */
public class UrlDownloader {
    public interface ProgressListener {
        /** How many bytes to read between progress reports. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Throws on an HTTP error status, a Content-Type listed in unacceptableMimeTypes, or a failed
     * connection. A stop asked for by the listener leaves no file.
     */
    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            long total = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total - reported >= listener.getBufferSize()) {
                        reported = total;
                        if (listener.reportProgress(total)) {
                            return;
                        }
                    }
                }
            }
            if (listener.reportProgress(total)) {
                return;
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
