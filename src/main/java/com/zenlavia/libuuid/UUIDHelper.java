/*
 * Restores an app id from two stored copies, or requests one from the server when neither can be
 * read, and places it in UUIDConstants.UUID. initUUID must run first: it sets PID_PATH on external
 * storage when mounted and NID_PATH in the app's files directory, then syncs. Each copy is Base64
 * text decrypted with UUID_PUBLICKEY; the pid copy is preferred, a copy that fails to decrypt is
 * deleted, and after success the good raw text is copied to the other path so both match. A
 * server-supplied id is only kept in memory.
 */
package com.zenlavia.libuuid;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zenlavia.libuuid.content.UUIDConstants;
import com.zenlavia.libuuid.net.GetUUIDCmd;
import com.zenlavia.libuuid.net.GetUUIDRequest;
import com.zenlavia.libuuid.net.OnGetUUIDListener;
import com.zenlavia.libuuid.utils.Utils;

import java.io.File;
import java.io.IOException;

public class UUIDHelper {
	public static void syncNidandPid(Context context,String appPublicKey) {
		String pid = null;
		String nid = null;
		
		try {

			if (!"".equals(UUIDConstants.PID_PATH)
					&& UUIDConstants.PID_PATH != null) {
				// A pid read error is swallowed and leaves pid null.
				try {
					pid = Utils.readFileToString(context,
							UUIDConstants.PID_PATH);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Unlike the pid read, an exception here ends the whole sync through the outer catch.
			nid = Utils.readFileToString(context, UUIDConstants.NID_PATH);

			if (pid == null && nid == null) {// 如果都为为空，向服务端索取一个

				GetUUIDRequest request = new GetUUIDRequest(context);
				request.setPublicKey(appPublicKey);
				GetUUIDCmd cmd = new GetUUIDCmd();
				// UUID is set only inside onSuccess, after decrypting the server's Base64 text; a
				// decrypt failure leaves UUID unchanged.
				cmd.getUUId(context, request, new OnGetUUIDListener() {
					
					@Override
					public void onSuccess(String uuid) {

						try {
							Log.e("uuid", uuid);
							uuid = new String(Utils.decryptByRSAPublicKey(
									Utils.decodeBase64(uuid),
									UUIDConstants.UUID_PUBLICKEY));
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						UUIDConstants.UUID = uuid;
					}
					
					@Override
					public void onFailure(String msg) {
						Log.e("uuidonfail", msg);
					}
				});

				return;
			}
			
			String uuid =null;
			if(pid!=null){
				try {
					uuid = new String(Utils.decryptByRSAPublicKey(
							Utils.decodeBase64(pid),
							UUIDConstants.UUID_PUBLICKEY));
				} catch (Exception e) {
					// A pid that fails to decrypt is deleted and nid is tried; if nid also fails
					// it is deleted and the sync stops, and if nid is null UUID becomes null.
					e.printStackTrace();
					new File(UUIDConstants.PID_PATH).delete();
					pid = null;
					if(nid!=null){
						try {
							uuid = new String(Utils.decryptByRSAPublicKey(
									Utils.decodeBase64(nid),
									UUIDConstants.UUID_PUBLICKEY));
						} catch (Exception e1) {
							new File(UUIDConstants.NID_PATH).delete();
							return;
						}
					}
					
				}
			}else{
				// Here nid is non-null by the earlier check; a decrypt failure goes to the outer
				// catch without deleting nid.
				uuid = new String(Utils.decryptByRSAPublicKey(
						Utils.decodeBase64(nid),
						UUIDConstants.UUID_PUBLICKEY));
			}
			
			UUIDConstants.UUID = uuid;

			// Copies the raw stored string that gave the id to the other location when that one is
			// missing or differs, so both end up holding the same value: pid when it decrypted, else nid.
			if (pid != null && !pid.equals(nid)) {
				Utils.writeStringToFile(context, UUIDConstants.NID_PATH, pid);
			}
			if (nid != null && pid == null) {
				if (!"".equals(UUIDConstants.PID_PATH)
						&& UUIDConstants.PID_PATH != null) {
					Utils.writeStringToFile(context, UUIDConstants.PID_PATH,
							nid);
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initUUID(Context context,String appPublicKey) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			UUIDConstants.PID_PATH = Environment.getExternalStorageDirectory()
					+ File.separator + "ZenlaVia" + File.separator + "p.uuid";
		}
		// The nid copy is always placed in the app's files directory, whatever the storage state.
		UUIDConstants.NID_PATH = context.getFilesDir() + File.separator
				+ "n.uuid";
		
		syncNidandPid(context,appPublicKey);
		

	}
}
