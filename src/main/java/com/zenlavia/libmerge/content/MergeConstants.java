/*
 * Holds a debug flag, a retry count, two distinct integer message codes for merge start and
 * finish, and four string key names for old, new and patch file paths and the merge result.
 */
package com.zenlavia.libmerge.content;

public class MergeConstants {
	public final static boolean DEBUG = true;
	public final static int DEFULT_RETRY_TIME = 10;
	
	//消息监听
	public final static int DO_MERGE = 1;
	public final static int MERGE_FINISHED = 2; 
	
	public final static String OLDAPKPATH = "OldApkPath";
	public final static String NEWAPKPATH = "NewApkPath";
	public final static String PATCHAPKPATH = "PatchApkPath";
	public final static String MERGRESULT = "MergeResult";
}
