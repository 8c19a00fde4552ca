package org.zenlavia.Bundle;

/** What to install: the plug-in file, and whether to start it once installed. */
public class InstallInfo {
	private String apkFilePath;
	private boolean start = false;

	public String getApkFilePath() {
		return apkFilePath;
	}

	public void setApkFilePath(String apkFilePath) {
		this.apkFilePath = apkFilePath;
	}

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}
}
