package com.zenlavia.libmerge.common;

import android.content.Context;

import com.zenlavia.libmerge.data.MergeInfo;
import com.zenlavia.libmerge.utils.SignUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.Patch;

/**
 * Applies a bsdiff patch (jbsdiff) to an installed file, checking the patch's and the result's MD5.
 * The merge runs on the caller's thread and ends with exactly one listener call.
 */
public class MergeHelper {
    /** Whether the patch library is present, so diffs can be merged instead of downloading whole files. */
    public static boolean candiff = patchAvailable();

    public interface OnMergeListener {
        void onSuccess(String newApkPath);

        void onFail(String msg);
    }

    public MergeHelper(Context context) {
    }

    public void mergePatch(MergeInfo info, OnMergeListener listener) {
        File newFile = new File(info.getNewFilePath());
        try {
            File patch = new File(info.getPatchFilePath());
            if (info.getPatchFileVerifyMd5() != null && !SignUtils.checkMd5(patch, info.getPatchFileVerifyMd5())) {
                listener.onFail("patch md5 verify fail");
                return;
            }
            if (info.getOldFilePath() == null || !new File(info.getOldFilePath()).isFile()) {
                listener.onFail("old file not found: " + info.getOldFilePath());
                return;
            }
            byte[] old = Files.readAllBytes(new File(info.getOldFilePath()).toPath());
            try (OutputStream out = new FileOutputStream(newFile)) {
                Patch.patch(old, Files.readAllBytes(patch.toPath()), out);
            }
            if (info.getNewFileVerifyMd5() != null && !SignUtils.checkMd5(newFile, info.getNewFileVerifyMd5())) {
                newFile.delete();
                listener.onFail("merged file md5 verify fail");
                return;
            }
        } catch (Throwable e) {
            newFile.delete();
            listener.onFail("merge failed: " + e);
            return;
        }
        listener.onSuccess(newFile.getAbsolutePath());
    }

    private static boolean patchAvailable() {
        try {
            Class.forName("io.sigpipe.jbsdiff.Patch");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
