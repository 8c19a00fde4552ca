/*
 * Resolves a short link to download metadata and downloads an update for a plugin bundle, either
 * as a patch applied to the bundle's installed package or as a full package. downloadSLPlug posts
 * to the short link itself, sending the bundle's version and the upper-cased md5 of its package
 * file when a bundle is given. The HTTP listener validates the reply, records a download state,
 * and inside a runnable posted to mHandler calls its own downloadDiff or downloadComplete helpers,
 * which report to the caller's listener. A failed merge falls back to the full download and is
 * reported to the server.
 */
package com.zenlavia.trust.net;

import android.util.Log;

import com.zenlavia.libdownload.common.DownloadHelper;
import com.zenlavia.libdownload.data.DownloadRequest;
import com.zenlavia.libjsonparser.GsonStruct;
import com.zenlavia.libjsonparser.JsonPaser;
import com.zenlavia.libmerge.common.MergeHelper;
import com.zenlavia.libmerge.data.MergeInfo;
import com.zenlavia.libmerge.utils.SignUtils;
import com.zenlavia.libnetwork.APSimpleHttpListener;
import com.zenlavia.libnetwork.APSimpleHttpResponse;
import com.zenlavia.libnetwork.BaseCmd;
import com.zenlavia.trust.PlugManager;
import com.zenlavia.trust.common.DownloadStateHelper;
import com.zenlavia.trust.content.PlugConstants;
import com.zenlavia.trust.data.PlugDownloadState;
import com.zenlavia.trust.data.ShortLinksDownloadInfo;
import com.zenlavia.trust.net.listeners.OnDownloadPlugListener;
import com.zenlavia.trust.net.requests.GetSLInfoRequest;
import com.zenlavia.trust.net.requests.SendDownloadInfoRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;

import org.osgi.framework.Bundle;

public class DownloadSLPlugCmd extends BaseCmd {
	
	/**
	 * 根据短连接获取bundle，更新bundle
	 * @param shortLink 下载链接
	 * @param bundle 需要更新的bundle
	 * @param listener callback
	 */
	public void downloadSLPlug(final String shortLink, final Bundle bundle, final OnDownloadPlugListener listener) {
		// With a null bundle the request carries no version or identification, and only the
		// full-package route can be taken below.
		final GetSLInfoRequest getSLInfoRequest = new GetSLInfoRequest();
		if(bundle != null) {
			getSLInfoRequest.setVersion(bundle.getVersion());
			try {
				// The identification is the md5 of the bundle's installed package file,
				// upper-cased; if hashing fails the caller gets the stack trace and nothing is
				// sent.
				getSLInfoRequest.setIdentification(SignUtils.getMd5ByFile(new File(bundle.getPackageInfo().applicationInfo.sourceDir)).toUpperCase());
			} catch (IOException e) {
				exceptionCallback(e,listener);
				return;
			} catch (NoSuchAlgorithmException e) {
				exceptionCallback(e,listener);
				return;
			}
		}
		final APSimpleHttpListener apSimpleHttpListener = new APSimpleHttpListener() {
			
			@Override
			public void onSuccess(int requestCode, APSimpleHttpResponse response, String errorStr) {
				try {
					JsonPaser<ResponseStructure> jp = new JsonPaser<ResponseStructure>();
					// Any exception here or later in this method is turned into onFailure by
					// exceptionCallback, on the HTTP callback thread rather than through mHandler.
					final ResponseStructure responseStructure = jp.getJsonStructFlex(response.getResult(), ResponseStructure.class);
					if(ResponseStructure.RETURN_CODE_SUCCESS.equals(responseStructure.getReturn_code())) {
						final ShortLinksDownloadInfo shortLinksDownloadInfo = responseStructure.getReturn_msg();
						// A success code with an empty return_msg is reported as plug not found.
						if(shortLinksDownloadInfo==null) {
							//plug not found
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onFailure("plug not found");
								}
							});
							return;
						}
						// Both md5 values become file names under PLUGCATCH_PATH, so they must
						// pass isFileName; for example a diff md5 of "a/b" stops the flow before
						// any download, while null values pass.
						if (!isFileName(shortLinksDownloadInfo.getMd5())
								|| (shortLinksDownloadInfo.getDiff() != null && !isFileName(shortLinksDownloadInfo.getDiff().getMd5()))) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onFailure("invalid md5 in download info");
								}
							});
							return;
						}
						// The download state is recorded before any transfer starts.
						addDownloadState(shortLinksDownloadInfo, bundle);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								final MergeHelper mergeHelper = new MergeHelper(PlugManager.getInstance().getContext());
								// The diff route also needs the bundle, because the patch is
								// applied to its installed package file; a reply with a diff but a
								// null bundle falls through to the full package.
								if (shortLinksDownloadInfo.getDiff() != null
										&& shortLinksDownloadInfo.getDiff().getUri() != null
										&& MergeHelper.candiff
										&& bundle != null){
									//download diff
									downloadDiff(bundle, shortLinksDownloadInfo, mergeHelper);
								} else {
									//download full plug
									downloadComplete(shortLinksDownloadInfo);
								}

							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The server's err_detail is passed on with a fixed prefix.
								listener.onFailure("get download info failure: " + responseStructure.getErr_detail());
							}
						});

					}
				} catch (Exception e) {
					exceptionCallback(e,listener);
				}				
			}
			
			@Override
			public void onFailure(int requestCode, APSimpleHttpResponse response, final String errorStr) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFailure(errorStr);
					}
				});

			}

			/**
			 * 表示 接受 diff包  下载的diff
			 */
			private void downloadDiff(final Bundle bundleOld,final ShortLinksDownloadInfo downloadInfo, final MergeHelper mergeHelper) {
				// The patch is stored in the plugin cache under its md5, and the md5 is also
				// handed to the downloader.
				final DownloadRequest patchDownloadData = new DownloadRequest();
				patchDownloadData.setUrl(downloadInfo.getDiff().getUri());
				patchDownloadData.setDestPath(PlugConstants.PLUGCATCH_PATH + downloadInfo.getDiff().getMd5());
				patchDownloadData.setMd5(downloadInfo.getDiff().getMd5());
				DownloadHelper.getInstance().download(PlugManager.getInstance().getContext(), patchDownloadData,new OnDownloadPlugListener() {
					@Override
					public void onSuccess(final String url, final String filePath) {
						Log.d("download patch success", filePath);
						//开一个线程去做合并
						new Thread() {
							public void run() {
								try {
									// On a new thread, the patch is checked against the server
									// md5; a mismatch or read error ends the flow with onFailure
									// and no fallback.
									if(!SignUtils.checkMd5(new File(filePath), downloadInfo.getDiff().getMd5())) {
										//md5校验失败
										listener.onFailure("download md5 verify fail");
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
									StringWriter error = new StringWriter();
									e.printStackTrace(new PrintWriter(error));
									listener.onFailure(error.toString());
									return;
								}

								//merge diff file
								final MergeInfo mergeInfo = new MergeInfo();
								// The output goes to the same cache path as a full download, and
								// the old file is the bundle's installed source file.
								mergeInfo.setNewFilePath(PlugConstants.PLUGCATCH_PATH+downloadInfo.getMd5());
								mergeInfo.setPatchFilePath(patchDownloadData.getDestPath());
								mergeInfo.setPatchFileVerifyMd5(downloadInfo.getDiff().getMd5());
								mergeInfo.setNewFileVerifyMd5(downloadInfo.getMd5());
								mergeInfo.setOldFilePath(bundleOld.getPackageInfo().applicationInfo.sourceDir);
								mergeHelper.mergePatch(mergeInfo,new MergeHelper.OnMergeListener() {
									@Override
									public void onSuccess(final String newApkPath) {
										Log.d("merge success", "merge success");
										// The caller's onSuccess runs on another new thread, with
										// the patch url and the merged file path.
										new Thread() {
											public void run() {
												listener.onSuccess(url, newApkPath);
											};
										}.start();
									}

									@Override
									public void onFail(final String msg) {
										try {
											// A merge failure falls back to a full download; only
											// an exception while starting it is passed to the
											// caller, together with the merge message.
											downloadComplete(downloadInfo);
										} catch (Exception e) {
											e.printStackTrace();
											StringWriter errors = new StringWriter();
											e.printStackTrace(new PrintWriter(errors));
											listener.onFailure("mergefile:"+msg+"\n"+"Exception:"+errors.toString());
										}
										Log.d("merge", msg);
										// The failure is then reported to the server as FAIL with
										// code diff_failed, with the diff md5 if set and the
										// package md5 otherwise.
										SendDownloadInfoRequest sendDownloadInfoRequest = new SendDownloadInfoRequest(
												downloadInfo, "FAIL", url);
										sendDownloadInfoRequest.setError_code("diff_failed");
										sendDownloadInfoRequest.setError_msg(msg);
										if (downloadInfo.getDiff().getMd5() != null) {
											sendDownloadInfoRequest.setMd5(downloadInfo.getDiff().getMd5());
										}else {
											sendDownloadInfoRequest.setMd5(downloadInfo.getMd5());
										}
										SendDownloadInfoCmd sendDownloadInfoCmd = new SendDownloadInfoCmd();
										sendDownloadInfoCmd.sendDownladInfo(sendDownloadInfoRequest);
									}
								});

							}
						}.start();
					}

					@Override
					public void onFailure(final String responseMsg) {
						// Patch transfer events are forwarded to the caller; start, cancel, retry
						// and stop run the base implementation first.
						listener.onFailure(responseMsg);
					}

					@Override
					public void onProgress(String url, String filePath, long bytesWritten, long totalSize) {
						listener.onProgress(url, filePath, bytesWritten, totalSize);
					}

					@Override
					public void onStart(int id, String url, String filePath, long totalSize) {
						super.onStart(id, url, filePath, totalSize);
						listener.onStart(id, url, filePath, totalSize);
					}

					@Override
					public void onCancel(int id, String url, String filePath) {
						super.onCancel(id, url, filePath);
						listener.onCancel(id, url, filePath);
					}

					@Override
					public void onRetry(int id, String url, String filePath) {
						super.onRetry(id, url, filePath);
						listener.onRetry(id, url, filePath);
					}

					@Override
					public void onStop(int id, String url, String filePath) {
						super.onStop(id, url, filePath);
						listener.onStop(id, url, filePath);
					}

				});
			}
			
			/**
			 * 表示 接受 完整  bundle  下载完整bundle
			 */
			private void downloadComplete(final ShortLinksDownloadInfo downloadInfo) {
				// The full package is saved under PLUGCATCH_PATH plus its md5, and only success,
				// failure and progress are forwarded from this transfer.
				DownloadRequest plugDownloadData = new DownloadRequest();
				plugDownloadData.setUrl(downloadInfo.getUri());
				plugDownloadData.setDestPath(PlugConstants.PLUGCATCH_PATH + downloadInfo.getMd5());
				plugDownloadData.setMd5(downloadInfo.getMd5());
				DownloadHelper.getInstance().download(PlugManager.getInstance().getContext(), plugDownloadData, new OnDownloadPlugListener() {

					@Override
					public void onSuccess(final String url,final String filePath) {
						new Thread(){
							public void run() {
								try {
									// The finished file is verified on a new thread before the
									// caller's onSuccess is called; a mismatch or read error
									// becomes onFailure.
									if (!SignUtils.checkMd5(new File(filePath), downloadInfo.getMd5())){
										listener.onFailure("download md5 verify fail");
										return;
									}
									listener.onSuccess(url, filePath);
								} catch (Exception e) {
									e.printStackTrace();
									StringWriter error = new StringWriter();
									e.printStackTrace(new PrintWriter(error));
									listener.onFailure(error.toString());
								}

							}
						}.start();
					}

					@Override
					public void onFailure(String responseMsg) {
						listener.onFailure(responseMsg);
					}

					@Override
					public void onProgress(String url, String filePath, long bytesWritten, long totalSize) {
						listener.onProgress(url, filePath, bytesWritten, totalSize);
					}
				});
			}
		};
		// The short link itself is the POST target; nothing is sent if the md5 computation above
		// failed.
		firePostCommand(shortLink, getSLInfoRequest, apSimpleHttpListener);
	}
	
	/**
	 * Returns true for null or for a name with no slash or backslash that is not "." or ".."; for
	 * example "9f3c" passes and "../x" fails.
	 */
	private static boolean isFileName(String name) {
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name));
	}

	/**
	 * Prints the stack trace and delivers its text as the onFailure message, on whatever thread
	 * calls this.
	 */
	private void exceptionCallback(Exception e, final OnDownloadPlugListener listener) {
		e.printStackTrace();
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		listener.onFailure(errors.toString());
	}
	

	/**
	 * 添加下载状态
	 * @param downloadInfo
	 * @param bundle the bundle to update; the diff's md5 and url are recorded only when it is downloaded
	 */
	private void addDownloadState(final ShortLinksDownloadInfo downloadInfo, final Bundle bundle){
		// Version, id and name all come from the reply, and the id stored is the reply's
		// identification.
		PlugDownloadState plugDownloadState = new PlugDownloadState();
		plugDownloadState.setVersion(downloadInfo.getVersion());
		plugDownloadState.setPulgId(downloadInfo.getIdentification());
		plugDownloadState.setPlug_name(downloadInfo.getPlug_name());
		if (downloadInfo.getDiff()!=null&&downloadInfo.getDiff().getMd5()!=null
				&&downloadInfo.getDiff().getUri()!=null&&MergeHelper.candiff&&bundle!=null) {
			plugDownloadState.setMd5(downloadInfo.getDiff().getMd5());
			plugDownloadState.setUrl(downloadInfo.getDiff().getUri());
		}else {
			plugDownloadState.setMd5(downloadInfo.getMd5());
			plugDownloadState.setUrl(downloadInfo.getUri());
		}
        DownloadStateHelper.getInstance().addState(plugDownloadState);
	}
	
	/**
	 * Gson-mapped shape of the short-link reply: return_code, err_detail for failures, and
	 * return_msg holding the ShortLinksDownloadInfo.
	 */
	static class ResponseStructure extends GsonStruct{
		private String err_detail;
		private String return_code;
		// 成功
		static final String RETURN_CODE_SUCCESS = "SUCCESS";
		private ShortLinksDownloadInfo return_msg;

		public String getErr_detail() {
			return err_detail;
		}

		public void setErr_detail(String err_detail) {
			this.err_detail = err_detail;
		}

		public String getReturn_code() {
			return return_code;
		}

		public void setReturn_code(String return_code) {
			this.return_code = return_code;
		}

		public ShortLinksDownloadInfo getReturn_msg() {
			return return_msg;
		}

		public void setReturn_msg(ShortLinksDownloadInfo return_msg) {
			this.return_msg = return_msg;
		}		
	}
}
