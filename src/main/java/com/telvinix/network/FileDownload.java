package com.telvinix.network;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file on a background thread, resuming from a partial file when one is
 * already there.
 */
public final class FileDownload {
    
    /**
     * Download state callback:
     *  download progress
     *  download complete
     *  download error
     * Errors are not reported after the download was cancelled.
     */
    public interface DownloadState {
        void downloadProgress(long downloaded, long total);
        void downloadComplete();
        void downloadError(String error);
    }

    
    private FileDownload(DownloadState state) {
        if (state == null)
            throw new NullPointerException();
        this.state = state;
    }
    
    /*
     * Start async downloading from the link to the targetDir
     * Throw IOException if URL is incorrect or the connection can't be opened
     */
    public static FileDownload startDownload(String link, File targetDir, DownloadState state) throws IOException {
        final FileDownload fd = new FileDownload(state);
        fd.download(link, targetDir);
        return fd;
    }

    /*
     * Cancel download
     * Disconnects and waits for the download thread to finish.
     */
    public void cancel() {
        if (!isCanceled()) {
            synchronized (mutex) {
                // The flag is set before disconnecting so that the failure the disconnect causes
                // in the download thread is treated as a cancel and not reported.
                this.canceled = true;
            }
            conn.disconnect();
            try {
                // Returns only after the thread has ended, so the target file is no longer being
                // written.
                thread.join();
            } catch (InterruptedException e) {
                // interruption while waiting is ignored
            }
        }
    }
    
    /*
     * Target file after download was started successfully
     */
    public File getTargetFile() {
        return targetFile;
    }
    
    /*
     * Determine if downloading is canceled 
     * Read downloading state with synchronization.
     */
    public boolean isCanceled() {
        synchronized (mutex) {
            return canceled;
        }
    }
    
    /*
     * Length of the downloaded content
     * Read downloaded state with synchronization.
     */
    public long getDownloadedLength() {
        synchronized (mutex) {
            return downloaded;
        }
    }
    
    /*
     * Length of the downloading content
     * Read content state with synchronization.
     */
    public long getContentLength() {
        synchronized (mutex) {
            return contentLength;
        }
    }
    
    
    DownloadState state;
    Object mutex = new Object();
    File targetFile;
    HttpURLConnection conn;
    Thread thread;
    
    /*
     * The following variables are guarded by mutex.
     * The default length value is 0.
     */
    boolean canceled;
    long downloaded;
    long contentLength;

    /*
     * Create targetFile object
     * Create and open connection 
     * Start download thread
     * Notify state progress and errors
     */
    private void download(final String link, File targetDir) throws IOException {
        // init fields
        targetFile = new File(targetDir, link.substring(link.lastIndexOf('/') + 1));
        conn = openConnection(link);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (targetFile.exists()) {
                        setDownloaded(targetFile.length());
                        if (getDownloadedLength() > 0) {
                            // No Range header has been sent yet, so this is the full length of the
                            // resource.
                            setContentLength(conn.getContentLength());
                            // close the old connection
                            conn.disconnect();
                        
                            // An existing file of exactly the reported length counts as complete
                            // and is not fetched again.
                            if (downloaded == contentLength) {
                                state.downloadComplete();
                                return;
                            }
                            
                            conn = openConnection(link);
                            
                            // resume a partial download, otherwise start over
                            if (downloaded < contentLength) {
                                // For example, 1000 bytes on disk requests "bytes=1000-".
                                conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                            } else {
                                // Reached when the file is longer than the reported length or the
                                // length is unknown (-1). With downloaded at 0 the file is
                                // overwritten, not appended.
                                setDownloaded(0L);
                            }
                        }
                    }
                    
                    InputStream in = conn.getInputStream();
                    // A server that ignores the Range header sends the whole resource, which then
                    // overwrites the file.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                        setDownloaded(0L);
                    // For a range request the server reports only the remaining bytes, so the
                    // bytes on disk are added back: 1000 on disk plus 4000 remaining gives 5000.
                    setContentLength(conn.getContentLength() + downloaded);
                    copyInputStream(new BufferedInputStream(in));
                    state.downloadComplete();
                } catch (Exception ex) {
                    // report errors only if the download was not canceled
                    if (!isCanceled()) {
                        state.downloadError(ex.getLocalizedMessage());
                    }
                } finally {
                    // close connection
                    conn.disconnect();
                }
            }
        });
        thread.start();
    }

    private void setDownloaded(long size) {
        synchronized (mutex) {
            downloaded = size;
        }
    }
    
    private void setContentLength(long length) {
        synchronized (mutex) {
            contentLength = length;
        }
    }
    
    /*
     * Open http connection with doinput true parameter
     */
    private static HttpURLConnection openConnection(String link) throws IOException {
        URL url = new URL(link);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        return connection;
    }
    
    private void copyInputStream(InputStream in) throws IOException {
        // Appends only when resuming. A fresh download truncates any existing file.
        FileOutputStream out = new FileOutputStream(targetFile, downloaded != 0);
        try {
            int len;
            byte buffer[] = new byte[8192];
            // read returns -1 only at end of stream.
            while ((len = in.read(buffer)) >= 0) {
                // cancel may have disconnected a connection that a resume has since replaced
                if (isCanceled())
                    throw new IOException("canceled");
                setDownloaded(downloaded + len);
                
                out.write(buffer, 0, len);
                
                // Progress is reported on the download thread after each chunk is written.
                state.downloadProgress(downloaded, contentLength);
            }
        } finally {
            out.close();
        }
    }
}
