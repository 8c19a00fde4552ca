package com.zenlavia.libmerge.data;

/**
 * One patch merge: old file + patch = new file, with the MD5s the patch and the result must have.
 */
public class MergeInfo {
    private String oldFilePath;
    private String newFilePath;
    private String patchFilePath;
    private String patchFileVerifyMd5;
    private String newFileVerifyMd5;

    public String getOldFilePath() {
        return oldFilePath;
    }

    public void setOldFilePath(String oldFilePath) {
        this.oldFilePath = oldFilePath;
    }

    public String getNewFilePath() {
        return newFilePath;
    }

    public void setNewFilePath(String newFilePath) {
        this.newFilePath = newFilePath;
    }

    public String getPatchFilePath() {
        return patchFilePath;
    }

    public void setPatchFilePath(String patchFilePath) {
        this.patchFilePath = patchFilePath;
    }

    public String getPatchFileVerifyMd5() {
        return patchFileVerifyMd5;
    }

    public void setPatchFileVerifyMd5(String patchFileVerifyMd5) {
        this.patchFileVerifyMd5 = patchFileVerifyMd5;
    }

    public String getNewFileVerifyMd5() {
        return newFileVerifyMd5;
    }

    public void setNewFileVerifyMd5(String newFileVerifyMd5) {
        this.newFileVerifyMd5 = newFileVerifyMd5;
    }
}
