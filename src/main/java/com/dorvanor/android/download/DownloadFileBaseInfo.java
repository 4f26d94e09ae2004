/*
 * Identifies a download by source URL and target path; savePath is the key that
 * DownloadFileManager matches tasks on.
 */
package com.dorvanor.android.download;

import java.io.Serializable;

public class DownloadFileBaseInfo implements Serializable{

    private static final long serialVersionUID = 1L;
    public String downloadUrl = "";
    public String savePath = "";

}
