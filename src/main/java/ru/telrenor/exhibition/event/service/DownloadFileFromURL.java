package ru.telrenor.exhibition.event.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.telrenor.exhibition.event.application.EventApplication;

/**
 * Downloads one URL into the app's external downloads folder, where a viewer can read it, under
 * the name given by setFilePrefix. The result is the file's absolute path, or null when the
 * download failed or was cancelled. The progress dialog is shown on start and follows the
 * progress; dismissing it is left to the subclass.
 */
public class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

	protected final Context mContext;
	protected String filePrefix;
	protected String fileType;
	protected ProgressDialog progressDialog;

	public DownloadFileFromURL(Context context) {
		mContext = context;
	}

	public void setFilePrefix(String fileName) {
		filePrefix = fileName;
	}

	public void setFileType(String mime) {
		fileType = mime;
	}

	public void setProgressDialog(ProgressDialog dialog) {
		progressDialog = dialog;
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		File file = null;
		HttpURLConnection connection = null;
		try {
			File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				dir = mContext.getFilesDir();
			}
			dir.mkdirs();
			file = new File(dir, filePrefix == null ? "download" : filePrefix);

			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setRequestProperty("User-Agent", EventApplication.UserAgent);
			connection.setInstanceFollowRedirects(true);
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			int length = connection.getContentLength();

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				long total = 0;
				int r;
				while ((r = in.read(buf)) > 0) {
					if (isCancelled()) {
						file.delete();
						return null;
					}
					out.write(buf, 0, r);
					total += r;
					if (length > 0) {
						publishProgress((int) (total * 100 / length));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			file.setReadable(true, false);
			return file.getAbsolutePath();
		} catch (Exception ex) {
			Log.e("SBE/Download", "Error", ex);
			if (file != null) {
				file.delete();
			}
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressDialog != null) {
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(values[0]);
		}
	}
}
