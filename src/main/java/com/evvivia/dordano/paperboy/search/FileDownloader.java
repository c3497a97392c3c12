package com.evvivia.dordano.paperboy.search;

import com.evvivia.dordano.paperboy.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Downloads a file from the specified URL.  If it fails to complete a download it keeps the partly
 * downloaded data, which permits continuing the download upon a retry.
 * Supports cancel operation.
 */
public class FileDownloader {
  
  /**
   * Updated from the Content-Type of each request; stays unknown until the first request.
   */
  private String fileType = TempFileBuffer.UNKNOWN_TYPE;
  
  private volatile boolean cancelled;
  protected ByteArrayBuffer file;

  /**
   * Downloads the file at the URL.
   *
   * @param url URL to download
   * @param partlyDownloadedFile cached version of the downloaded file
   * @throws IOException if network connection fails
   */
  public TempFileBuffer download(URL url, final ByteArrayBuffer partlyDownloadedFile) throws IOException {
    // Keeps a reference to the caller's buffer, not a copy, so bytes appended here are visible to
    // the caller.
    file = partlyDownloadedFile;
    
    TempFileBuffer ret;
    if (cancelled) {
      ret = new TempFileBuffer(TempFileBuffer.UNKNOWN_TYPE, partlyDownloadedFile);
    } else {
      // Locks on the buffer so two downloads sharing one buffer do not append to it at once.
      synchronized (file) {
        // The length is -1 when the server sends none. That never equals the buffer length, so the
        // download proceeds.
        if (downloadCompleted(url)) {
          return new TempFileBuffer(fileType, file);
        }
        final InputStream bis = getStream(url);
        try {
          int current = 0;
          while (!cancelled && ((current = bis.read()) != -1)) {
            // Checked before appending, so it logs at 0, 10000, 20000 bytes and so on.
            if (LogUtils.isDebugLog() && file.length() % 10000 == 0) {
              LogUtils.logDebug("Downloaded " + file.length());
            }
            file.append((byte) current);
          }
        } finally {
          bis.close();
        }
      }
      ret = new TempFileBuffer(fileType, file);
    }
    return ret;
  }

  protected InputStream getStream(URL url) throws IOException {
    final HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
    ucon.setInstanceFollowRedirects(true);
    // Asks only for bytes from the current length on. For a 1500-byte buffer it sends
    // "bytes=1500-".
    ucon.addRequestProperty("Range", "bytes=" + (file.length()) + "-");
    ucon.addRequestProperty("Accept", "application/pdf, image/*");
    fileType = parseFileType(ucon.getContentType());
    if (ucon.getResponseCode() == HttpURLConnection.HTTP_OK) {
      // the server sent the whole file, not the rest of it
      file.clear();
    }
    final InputStream res = new BufferedInputStream(ucon.getInputStream());
    
    LogUtils.logInfo("Downloading " + ucon.getContentLength() + " bytes");

    return res;
  }

  protected boolean downloadCompleted(URL url) throws IOException {
    final HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
    ucon.setInstanceFollowRedirects(true);
    final int contentLength = ucon.getContentLength();
    fileType = parseFileType(ucon.getContentType());
    ucon.disconnect();
    return contentLength == file.length();
  }

  /**
   * Keeps the part after the last slash: "application/pdf" gives "pdf". Null or empty gives
   * UNKNOWN_TYPE.
   */
  private String parseFileType(final String contentType) {
    final String ret;
    if (contentType == null || contentType.length() == 0) {
      ret = TempFileBuffer.UNKNOWN_TYPE;
    } else {
      final String[] tmp = contentType.split("/");
      ret = tmp[tmp.length - 1] != null && tmp[tmp.length - 1].length() > 0 ? tmp[tmp.length - 1] : TempFileBuffer.UNKNOWN_TYPE;
    }
    return ret;
  }

  /**
   * Checked between bytes, so a running download stops after the current byte and keeps what it
   * has read.
   */
  public void cancel() {
    cancelled = true;
  }
  
  public boolean isCancelled() {
    return cancelled;
  }
  
  public ByteArrayBuffer getLoadedSoFarFile() {
    return file;
  }
  
  /**
   * Creates new FileDownloader instances.
   */
  public static class FileDownloaderFactory {
    public FileDownloader newFileDownloader() {
      return new FileDownloader();
    }
  }

}
