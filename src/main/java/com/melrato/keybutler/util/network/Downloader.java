package com.melrato.keybutler.util.network;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import nfc.api.DownLoadFile;

/**
 * Downloads one file to external storage on a worker thread and reports the outcome on the main
 * thread:
 * new Downloader(activity).fromUrl(url).toExternalPath(path).toFileName(name).withCallback(cb).execute();
 * path is relative to the external storage root (e.g. "/KeyButler/FW/0100/").
 */
public class Downloader {

	public interface Callback {
		void onFinished(boolean success);
	}

	private Activity mActivity;
	private String mUrl;
	private String mPath = "";
	private String mFileName;
	private Callback mCallback;

	public Downloader(Activity activity) {
		mActivity = activity;
	}

	public Downloader fromUrl(String url) {
		mUrl = url;
		return this;
	}

	public Downloader toExternalPath(String path) {
		mPath = path;
		return this;
	}

	public Downloader toFileName(String fileName) {
		mFileName = fileName;
		return this;
	}

	public Downloader withCallback(Callback callback) {
		mCallback = callback;
		return this;
	}

	/**
	 * Success = the download ended and a non-empty file was written; a file left by a failed download
	 * is removed.
	 */
	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(Environment.getExternalStorageDirectory(), mPath);
				dir.mkdirs();
				File file = new File(dir, mFileName);
				file.delete();

				final boolean success = DownLoadFile.Download_from_http(mUrl, mPath + mFileName)
						&& file.exists() && file.length() > 0;
				if (!success) {
					file.delete();
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onFinished(success);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Called again when the screen comes back. The result is always posted to the main thread when
	 * the download ends, so there is nothing to re-attach.
	 */
	public void listen() {
	}
}
