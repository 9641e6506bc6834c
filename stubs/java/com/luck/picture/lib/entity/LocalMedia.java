// Stand-in for PictureSelector v3, written for this project: one picked image. path is the source Uri,
// realPath its copy in the app's cache, cutPath the cropped copy.
package com.luck.picture.lib.entity;

import java.io.Serializable;

public class LocalMedia implements Serializable {

    private final String path, realPath, cutPath, fileName;
    private final long size;

    public LocalMedia(String path, String realPath, String cutPath, String fileName, long size) {
        this.path = path;
        this.realPath = realPath;
        this.cutPath = cutPath;
        this.fileName = fileName;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getCutPath() {
        return cutPath;
    }

    public String getOriginalPath() {
        return realPath;
    }

    public String getCompressPath() {
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public int getPosition() {
        return 0;
    }
}
