/*
 * Maps a download URL to a file in the app's store directory and writes downloaded bytes there.
 * save names the file from Utils.extractFileName plus the buffer's type, while the two-argument
 * getTargetFile instead looks for an existing file named after the hex SHA-1 of the URL text.
 */
package com.evvivia.dordano.paperboy.search;

import android.content.Context;

import com.evvivia.dordano.paperboy.util.LogUtils;
import com.evvivia.dordano.paperboy.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class FileSaver {
  
  public File getTargetFile(Context context, URL pdfUrl) {
    final File dir = Utils.getStoreDir(context);
    final File ret;
    if (!dir.exists()) {
      ret = new File("");
    } else {
      final File[] fileList = dir.listFiles();
      // Hex.encodeHex of the SHA-1 digest gives a 40-character lowercase hex prefix, matched with
      // startsWith so any extension after it is accepted.
      final String fileName = new String(Hex.encodeHex(DigestUtils.sha(pdfUrl.toString())));
      if (fileList != null) {
        for (int i=0; i<fileList.length; ++i) {
          if (fileList[i].getName().startsWith(fileName)) {
            ret = new File(fileList[i].getAbsolutePath());
            return ret;
          }
        }
      }
      ret = new File("");
    }
    return ret;
    
  }

  public File getTargetFile(Context context, URL url, String fileType) {
    final File dir = Utils.getStoreDir(context);
    // mkdir creates only the last path level, and a failure here is only logged, not thrown.
    if (!dir.exists() && !dir.mkdir()) {
      LogUtils.logInfo("Could not create directory: " + dir.getAbsolutePath());
    }
    final File ret = new File(dir.getAbsolutePath()+"/"+Utils.extractFileName(url) + "." + fileType);
    return ret;
  }

  public File save(Context context, URL pdfUrl, TempFileBuffer file) {
    File pdfFile = getTargetFile(context, pdfUrl, file.getFileType());
    try {
      final FileOutputStream fos = new FileOutputStream(pdfFile);
      try {
        fos.write(file.getBuffer().toByteArray());
      } finally {
        fos.close();
      }
    } catch (IOException e) {
      // A failed open or write returns null instead of the File, after logging the error.
      pdfFile = null;
      LogUtils.logError("Could not save PDF to file", e);
    }
    return pdfFile;
  }

}
