/*
 * Downloads the file at a URL on a background thread into an ASMTemp folder under the app's cache
 * directory. On the main thread it then clears the pending-update flag and asks the system to open
 * the file as an APK through a FileProvider content URI. doInBackground hands the saved path to
 * onPostExecute, and null means any failure, which skips the install.
 */
package com.dravira.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *	Downloads an APK to the app's cache (ASMTemp) and hands it to the package installer.
 */
public class DownloadApkTask extends AsyncTask<Void, Void, String> {

	private final String mUrl;
	private final Context mContext;

	public DownloadApkTask(String url, Context context) {
		mUrl = url;
		mContext = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// Keeps the slash: for .../ecalendar-3.4.0.apk this gives "/ecalendar-3.4.0.apk",
			// which File still treats as a child name. A URL with no slash makes substring(-1)
			// throw, and the catch turns that into null.
			String filename = mUrl.substring(mUrl.lastIndexOf('/'));
			HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = con.getInputStream();

				// Download file.
				File downloadPath = new File(mContext.getCacheDir(), "ASMTemp");
				downloadPath.mkdirs();
				File file = new File(downloadPath, filename);
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				try {
					while ((len = inputStream.read(buffer)) > 0) fos.write(buffer, 0, len);
				} finally {
					fos.close();
					inputStream.close();
					con.disconnect();
				}
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String path) {
		if (path != null) {
			mContext.getSharedPreferences(BlockActivity.PREFERENCE, Context.MODE_PRIVATE).edit()
					.putBoolean(BlockActivity.PREF_HAS_UPDATE, false).apply();

			// Install file
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// getUriForFile needs a provider with the authority packageName + ".updates" that
			// covers this cache path, otherwise it throws.
			intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".updates", new File(path)), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(intent);
		}
	}
}
