/*
 * One row of the download table: the key, directory, file name and expected byte total.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

public class DownloadEntity {
    public String downloadKey;
    public String storagePath;
    public String fileName;
    public long totalBytes;
}
