/*
 * Decides that a download is complete by comparing the file's length on disk with the recorded
 * total.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import java.io.File;

public class DownloadFileUtils {
    /** 文件在且完整 */
    public static boolean isDownloadFinish(DownloadEntity entity) {
        // A total of 0 never counts as finished, and a missing file has length 0, so it fails the
        // check too.
        return entity.totalBytes > 0 && new File(entity.storagePath, entity.fileName).length() == entity.totalBytes;
    }
}
