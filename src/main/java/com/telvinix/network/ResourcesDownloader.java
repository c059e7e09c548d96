package com.telvinix.network;

import com.telvinix.sf.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Allows one resource download at a time. The flags are guarded by mutex because the callbacks
 * change them on the download thread.
 */
public class ResourcesDownloader {
	
	private static Object mutex = new Object();
	
	/** 
	 * Whether a download is running; guarded by mutex
	 */
	private static boolean downloading = false;
	
	/** 
	 * @return the total content length
	 *         return zero if downloading has not started yet
	 */
	public static int getContentLength() {
		// Keeps the last values after a download finishes, since only stopDownload clears
		// download.
		return (int) (ResourcesDownloader.download != null ? ResourcesDownloader.download.getContentLength() : 0);
	}
	
	/** 
	 * @return the downloaded content length
	 *         return zero if downloading has not started yet
	 */
	public static int getDownloadedLength() {
		return (int) (ResourcesDownloader.download != null ? ResourcesDownloader.download.getDownloadedLength() : 0);
	}
	
	private static boolean iserror = false;

	private static FileDownload download;
	
	public static boolean isError() {
	    synchronized (mutex) {
	        return iserror;
        }
	}
	
	/*
	 * Downloading file from the URL specified by link
	 * The file will be downloaded into the getExternalFilesDir directory
	 * Returns false if a download is running or it could not be started
	 */
	public static boolean downloadFile(String link) {
	    if (isDownloading())
	        return false;
	    
        try {
	        iserror = false;
            synchronized (mutex) {
                // The flag is set before the download thread starts, whose callbacks clear it; a
                // URL or connection failure clears it again.
                downloading = true;
            }
	        download = FileDownload.startDownload(link, MainActivity.self().getExternalFilesDir(), downloadState);
        } catch (IOException e) {
            synchronized (mutex) {
                downloading = false;
            }
            return false;
        }
	    
	    return true;
	}
	
	/*
	 * Clears the downloading flag on completion or error
	 * and sets the error flag on error; progress is ignored
	 */
	static FileDownload.DownloadState downloadState = new FileDownload.DownloadState() {
                    @Override
                    public void downloadProgress(long download, long total) {
                    }
                    @Override
                    public void downloadError(String error) {
                        synchronized (mutex) {
                            downloading = false;
                            iserror = true;
                        }
                    }
                    @Override
                    public void downloadComplete() {
                        synchronized (mutex) {
                            downloading = false;
                        }
                    }
                    };
	
	/** 
	 * @return if the resources are still downloading
	 */
	public static boolean isDownloading() {
        synchronized (ResourcesDownloader.mutex) {
            return downloading;
        }
    }
	/**
	 * Stops any running download
	 */
	public static void onActivityDestroy() {
		stopDownload();
	}
	
	/* 
	 * Stop the current download and delete the destination file
	 */
	public static void resetDownload(String destFile) {
	    stopDownload();
	    // The file is deleted only after the stop, when the download thread has finished writing
	    // to it.
	    File file = new File(destFile);
	    if (file.exists())
	        file.delete();
	}

    /* 
     * Stop the current download job
     */
    public static void stopDownload() {
        synchronized (mutex) {
            // Checking and clearing under the lock lets only one caller go on to cancel.
            if (!downloading)
                return;
            downloading = false;
        }
        // Cancel runs outside the lock because it waits for the download thread, whose completion
        // callback needs the same lock.
        download.cancel();
        download = null;
    }
	
	/*
	 * returns the content length of the link, or -1 on error
	 */
	public static int getResourcesSize(String link) {
	    // Stays -1 on an IOException. getContentLength also gives -1 when the server sends no
	    // length.
	    int result = -1;
		try {
			URL url = new URL(link);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        result = connection.getContentLength();
	        connection.disconnect();
		} catch (IOException e) {
		}
		
        return result;
	}
}
