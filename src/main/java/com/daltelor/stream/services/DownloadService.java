/*
 * Downloads files one at a time from URLs passed in queued intents, holding a partial wake lock
 * for the service's lifetime and one progress notification per batch. onStartCommand counts each
 * file into total_files before queuing it. decDownloadFiles counts it out after onHandleIntent. At
 * zero, the batch notification ends with the joined errors and the counter is dropped.
 * downloadFile streams the body to a file named from the URL and deletes it on failure or on a
 * size mismatch.
 */
package com.daltelor.stream.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.Notifiche;
import com.daltelor.stream.utili.log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends IntentService {
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Files queued but not yet finished in the current batch; null between batches.
	 */
	private AtomicInteger total_files;
	private Notifiche notif;
	/**
	 * Errors of the current batch joined with "; ", cleared when the batch ends.
	 */
	private String down_error = "";
	/**
	 * Last percent shown for the current file, reset at each file's start.
	 */
	private int lastPercent = 0;

	public DownloadService() {
		super("DownloadService");
	}

	public DownloadService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log.LogI("DownloadService onCreate");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StreamUplServ");
		mWakeLock.acquire();
		creaDownloadNotifications();
	}

	@Override
	public void onDestroy() {
		// Ends an unfinished batch with force set so its notification still closes.
		if (total_files != null) {
			decDownloadFiles(null, null, true);
		}
		mWakeLock.release();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Counts each queued download before the base class queues the intent. The notification
		// shows the count of files still waiting after the current one. A batch that ended let its
		// counter go, so a new file starts a new batch.
		if (total_files == null) {
			creaDownloadNotifications();
		}
		total_files.incrementAndGet();
		notif.downloadNotifChange(total_files.intValue() - 1, lastPercent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// The URL extra's key is the package name followed by "source".
		String url = extras.getString(getPackageName() + "source");
		Bundle bd = downloadFile(url);
		String file = bd.getString("name");
		boolean ok = bd.getBoolean("ok");
		String err = bd.getString("error");
		// Only a complete download with no error goes to the media scanner.
		if (ok && err == null) {
			FileIO.startMediaScannandLoadBitmap(this, file);
		}
		decDownloadFiles(file, err, false);
	}

	private void creaDownloadNotifications() {
		if (total_files == null) {
			total_files = new AtomicInteger();
		}

		notif = new Notifiche(this);
		notif.showNewDownload();
	}

	private void decDownloadFiles(String name, String error, boolean force) {
		if (error != null && !"".equals(error)) {
			down_error += error + "; ";
		}
		// force ends the batch even with files left, as onDestroy does.
		if (total_files.decrementAndGet() <= 0 || force) {
			total_files = null;
			notif.downloadNotifEnd(name, down_error, force);
			down_error = "";
		}
	}

	private Bundle downloadFile(String source) {
		lastPercent = 0;
		InputStream input = null;
		OutputStream output = null;
		String fName = "";
		int fileLength = 0;
		boolean ok = true;
		Bundle result = new Bundle();
		long total_writted = 0;
		try {
			URL url = new URL(source);
			URLConnection connection = url.openConnection();
			connection.connect();

			fileLength = connection.getContentLength();
			fName = FileIO.getDownloadFileNameFromUrl(source);

			result.putString("name", fName);
			result.putInt("size", fileLength);

			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(fName);

			byte data[] = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				total_writted += count;
				// Progress is the share of the reported length written so far; e.g. 409600 of
				// 1024000 bytes gives 40.
				changeDownloadProgress((int) (100 * (total_writted) / fileLength));
			}

			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
			result.putString("error", e.getMessage());
		} finally {
			Utili.closeStream(output);
			Utili.closeStream(input);
		}

		result.putBoolean("ok", ok);
		File file = new File(fName);
		if (!ok && !"".equals(fName) && file.exists()) {
			file.delete();
		}
		// an unknown content length (-1) cannot be used to detect a truncated download
		if (fileLength >= 0 && fileLength != total_writted) {
			file.delete();
			result.putBoolean("ok", false);
			if (ok) {
				result.putString("error", fName + ": " + total_writted + "/" + fileLength);
			}
		}

		return result;
	}

	private void changeDownloadProgress(int percent) {
		// Updates the notification only after progress moves at least 10 points past the last
		// shown value, e.g. 0, 10, 23, 33.
		if (percent >= lastPercent + 10) {
			notif.downloadNotifChange(total_files.intValue() - 1, percent);
			lastPercent = percent;
		}
	}

}
