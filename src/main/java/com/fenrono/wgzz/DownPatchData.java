/*
 * Holds one patch entry: a relative file path and its version number.
 */
package com.fenrono.wgzz;

public class DownPatchData {
    public String fileName;
    public int fileVer;

    public DownPatchData(String fileName, int fileVer) {
        this.fileName = fileName;
        this.fileVer = fileVer;
    }
}
