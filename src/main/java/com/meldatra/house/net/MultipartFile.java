package com.meldatra.house.net;

import java.io.File;

/**
 * A file sent as one part of a multipart/form-data request; the part's name is the key it is added
 * under (NetRequest.addMultipart).
 */
public class MultipartFile {
    private String mFileName;
    private String mContentType;
    private File mFile;

    public MultipartFile(String name, String fileName, String contentType, File file) {
        mFileName = fileName;
        mContentType = contentType;
        mFile = file;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getContentType() {
        return mContentType;
    }

    public File getFile() {
        return mFile;
    }
}
