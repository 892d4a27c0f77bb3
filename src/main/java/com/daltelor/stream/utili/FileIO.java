/*
 * Chooses and prepares a disk cache directory, then offers small file helpers around it.
 * enableDiskCache uses external storage under Android/data/<package>/cache only when asked and
 * when the media is mounted, and otherwise the app's internal cache. It records the result in
 * static fields, and the background expiry sweep and the media mount callbacks read and refresh
 * those fields. enableDiskCache must therefore run before EliminaCacheScaduta, or the sweep does
 * nothing. The other helpers read private files or streams into strings, write strings to private
 * files, request media scans and hand downloads into the public Downloads folder to
 * DownloadService.
 */
package com.daltelor.stream.utili;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.preferences;
import com.daltelor.stream.services.DownloadService;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FileIO {

	private static String diskCacheDirectory;	
	private static boolean isDiskCacheEnabled = false;
	private static Boolean DISK_CACHE_SDCARD;

	public static boolean enableDiskCache(Context context, Boolean ExternalstorageDevice) {
		boolean result = false;
		Context appContext = context.getApplicationContext();
		String cacheDir = null;
		// ExternalstorageDevice is unboxed here, so it must not be null; false or unmounted media
		// falls through to the internal cache.
		if (ExternalstorageDevice && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/" + appContext.getPackageName() + "/cache";
			DISK_CACHE_SDCARD = true;
		} else {
			File internalCacheDir = appContext.getCacheDir();
			// With no internal cache directory the method returns false early and leaves
			// DISK_CACHE_SDCARD unchanged.
			if (null == internalCacheDir) {
				isDiskCacheEnabled = false;
				return result;
			} else {
				cacheDir = internalCacheDir.getAbsolutePath();
			}
			DISK_CACHE_SDCARD = false;
		}
		diskCacheDirectory = cacheDir + "/";
		File outFile = new File(diskCacheDirectory);
		// mkdirs returns true only when it created the directory, so the .nomedia marker is
		// written just on first creation.
		if (outFile.mkdirs()) {
			File nomedia = new File(diskCacheDirectory, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				log.LogE("Errore creazione .nomedia file");
			}
		}
		// exists() is true both for a newly created and an already present directory, so only a
		// failed creation disables the cache.
		isDiskCacheEnabled = outFile.exists();
		if (!isDiskCacheEnabled)
			log.LogW("Errore creazione cache directory " + diskCacheDirectory);
		else {
			// On success AQuery is pointed at the same directory, so its cache and the expiry
			// sweep share one location.
			AQUtility.setCacheDir(outFile);
			log.LogD("Scrittura chache abilitata in " + diskCacheDirectory);
		}
		result=isDiskCacheEnabled;
		return result;
	}

	public static String read(Activity activity, String fileName)
			throws IOException {
		FileInputStream is = activity.openFileInput(fileName);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte b[] = new byte[1024];
		int len;
		// Copies in 1024-byte chunks until read reports end of stream; bytes become a string with
		// the platform default charset.
		while ((len = is.read(b)) > 0) {
			bout.write(b, 0, len);
		}
		is.close();
		return bout.toString();
	}

	public static void EliminaCacheScaduta() {
		new Thread(new Runnable() {

			public void run() {
				if (isDiskCacheEnabled) {
					long ora = System.currentTimeMillis();
					ArrayList<String> dirs = new ArrayList<String>();
					// The internal cache is always swept; the external directory is added only
					// when it is the active cache.
					File internalCacheDir = Utili.cont.getCacheDir();
					if (null != internalCacheDir)
						dirs.add(internalCacheDir.getAbsolutePath() + "/");
					if (DISK_CACHE_SDCARD)
						dirs.add(diskCacheDirectory);
					for (int i = 0; i < dirs.size(); i++) {
						String CacheDir = dirs.get(i);
						try {
							File[] files = null;
							if ((files = new File(CacheDir).listFiles()) != null)
								for (File f : files) {
									// MAX_TIME_CACHE is in hours; for 24 the limit is
									// 24*60*60*1000 = 86,400,000 ms since last modification.
									if ((ora - f.lastModified()) > ((preferences.MAX_TIME_CACHE * 60 * 60) * 1000))
										if (f.delete())
											log.LogI("Eliminato file: "
													+ f.getName());
								}
						} catch (Exception e) {
							// An error in one directory is printed and the loop moves on to the
							// next.
							e.printStackTrace();
						}
					}
				}
			}
		}, "ThEliminaFiles").start();
	}

	public static void mediaMontata(String path, Boolean readOnly) {
		log.LogI("montata media: " + path + " ; Readonly: " + readOnly);
		// Re-running enableDiskCache on mount or unmount moves the cache between external and
		// internal storage as availability changes.
		enableDiskCache(Utili.cont, preferences.DISK_CACHE_EXT);
	}
	
	public static void mediaSmontata(String path) {
		log.LogW("Smontata media: " + path);
		enableDiskCache(Utili.cont, preferences.DISK_CACHE_EXT);
	}
	
	public static String streamToString(InputStream is) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte b[] = new byte[1024];
		int len;
		while ((len = is.read(b)) > 0) {
			bout.write(b, 0, len);
		}
		is.close();
		return bout.toString();
	}
	
	/**
	 * Overwrites the private file and does nothing when text is null. IO errors are only
	 * printed.
	 */
	public static void stringToFile(Context cnt, String text, String nFile) {
		FileOutputStream fo = null;
		BufferedWriter bf = null;
		if (text != null) {
			try {
				fo = cnt.openFileOutput(nFile, Context.MODE_PRIVATE);
				// The writer wraps the descriptor of fo; the finally block closes both whether or
				// not writing failed.
				bf = new BufferedWriter(new FileWriter(fo.getFD()));
				bf.write(text);
				bf.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				Utili.closeStream(bf);
				Utili.closeStream(fo);
			}
		}
	}
	
	public static void startMediaScannandLoadBitmap(Context cnt, String fl){
		Uri contentUri =Uri.fromFile(new File(fl));
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);					
		mediaScanIntent.setData(contentUri);
		cnt.sendBroadcast(mediaScanIntent);		
	}
	
    public static void downloadFileWithProgress(Context cnt, String url)
    {    	
    	String fName = getDownloadFileNameFromUrl(url);    	
        File down = new File(fName);
        // Existence is checked on the computed path in the public Downloads folder; only the URL
        // goes to the service.
        if (down.exists()) {
            Toast.makeText(cnt, R.string.fb_file_already_downloaded, Toast.LENGTH_SHORT).show();
        } else {
        	Intent intent = new Intent(Utili.cont, DownloadService.class);
        	// The extra key is the package name followed by "source", for example
        	// com.daltelor.streamsource.
        	intent.putExtra(cnt.getPackageName() + "source", url);
        	cnt.startService(intent);
        }    	
    }      
    public static String getDownloadFileNameFromUrl(String url)
    {
      // Only the last path segment is kept, so a path /a/b/video.mp4 gives video.mp4, saved as
      // Download/video.mp4.
      String fName = Uri.parse(url).getLastPathSegment();
      File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      // Creates the Downloads folder as a side effect, so even a name lookup touches external
      // storage.
      path.mkdirs();
      return path + "/" + fName;
    }    
}
