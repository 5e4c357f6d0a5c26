/*
 * Opens a PDF bundled under the assets doc folder. A background thread copies it to the app's
 * external documents directory, then the main thread hands a FileProvider URI for it to an
 * external viewer. openFile starts one OpenPdfTask per call, and each task reads fileName and the
 * weak activity reference from its enclosing PdfOpener.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class PdfOpener {

	@SuppressLint("NewApi")
	private class OpenPdfTask extends AsyncTask<Void, Void, File> {
		Activity activity = null;
		final String appName = "tcs";
		final File documentsDir;

		/**
		 * Dereferences the activity at once, which openFile only allows after checking that the
		 * reference is still set.
		 */
		private OpenPdfTask() {
			this.activity = activityRef.get();
			this.documentsDir = this.activity
					.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		}

		private void copyStream(InputStream in, OutputStream out)
				throws IOException {
			byte[] buffer = new byte[1024];
			int read;
			// Only the bytes read are written, since the last chunk may be partial: a 2500-byte
			// asset goes out as 1024, 1024 and 452.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}

		@Override
		protected File doInBackground(Void... voids) {
			Thread.currentThread().setName(
					"OpenPDFTask (" + openCount++ + ")");
			AssetManager assets = activityRef.get().getAssets();
			File outFile = new File(documentsDir, fileName);
			try {
				documentsDir.mkdirs();
				// Removes any earlier copy, so the viewer gets the current asset.
				if (outFile.exists()) {
					outFile.delete();
				}
				outFile.createNewFile();
				InputStream inputStream = assets.open("doc/" + fileName);
				Log.d(TAG, "In");
				OutputStream outputStream = new FileOutputStream(outFile);
				Log.d(TAG, "Out");
				Log.d(TAG, "Copy file");
				copyStream(inputStream, outputStream);
				Log.d(TAG, "Close");
				inputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				// A null result makes onPostExecute open nothing.
				return null;
			}
			return outFile;
		}

		protected void onPostExecute(File file) {
			super.onPostExecute(file);
			Context context = activityRef.get();
			if (file == null)
				return;
			if (context == null)
				return;
			// The authority must match a FileProvider declared for the app, with the file inside
			// one of its configured paths.
			Uri uri = FileProvider.getUriForFile(context, "com.tcs.app.provider", file);
			if (uri == null)
				return;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The read grant lets the viewer open the provider URI, and NO_HISTORY keeps the
			// viewer out of the back stack once it is left.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(intent);
		}
	}

	private static String TAG = "v5";
	private static int openCount = 0;
	private String fileName;

	private WeakReference<Activity> activityRef;

	public PdfOpener(Activity activity, String fileName) {
		activityRef = new WeakReference<Activity>(activity);
		// Example: "manual" becomes "manual.pdf", while a name already ending in the letters pdf
		// is kept unchanged.
		this.fileName = fileName.endsWith("pdf") ? fileName : fileName + ".pdf";
	}

	public void openFile() {
		Context context = activityRef.get();
		if (context == null)
			return;
		new OpenPdfTask().execute();
	}

}
