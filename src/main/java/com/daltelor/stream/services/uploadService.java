package com.daltelor.stream.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.utili.MySimpleMultipartEntity;
import com.daltelor.stream.utili.Notifiche;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Ogni intent produce un file che viene uploadato come un album/foto alla volta
*
*/

public class uploadService extends IntentService{

	private ExecutorService executor;
	private AtomicInteger total_files;

	private long total_length = 0l;
	private long totalWritted = 0l;
	private long partialWritted = 0l;
	
	private PowerManager.WakeLock mWakeLock;
	
	private Notifiche notif;
	
	private String upl_error = "";
	
	public uploadService() {
		super("UploadService");
	}
	public uploadService(String name) {
		super(name);
	}

	/**
	 * quando viene avviato il servizio 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		log.LogI("UploadService onCreate");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// usa un lock parziale, che permette al cpu di girare, ma non al touchscreen
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"StreamUplServ");
		mWakeLock.acquire();
		creaUploadNotifications();
	}
	
	/**
	 * ad ogni intent ricevuto 
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so total_files and total_length
		// count every pending file before any upload reads them for the progress percentage.
		long size = intent.getExtras().getLong("size");
		// A batch that ended let its executor and counter go, so a new file starts a new batch.
		creaUploadNotifications();
		total_files.incrementAndGet(); 
		total_length += size;
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Quando il servizio viene distrutto
	 */
	@Override
	public void onDestroy() {
		// A non-null executor means uploads were still pending at destroy; the true flag forces
		// the final cleanup and the end notification.
		if(executor!=null)
			decUploadFiles(null,true);
		mWakeLock.release();
		super.onDestroy();
	}
	
	/**
	 * Quando viene ricevuto un intent
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		final Uri uri = i.getData();
		log.LogI("Upload file: "+uri.toString());
		Bundle bd = i.getExtras();
		try {
			// Waits on the future, so this worker thread blocks until the upload finishes and
			// files are uploaded one at a time in arrival order.
			executor.submit(new BackgroundThread(this,uri,bd)).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
    
    private class BackgroundThread implements Runnable, MySimpleMultipartEntity.UploadListener{
    	private Context context;
    	private Uri uri;
    	private Bundle bu;
    	private int lastPercent= 0;

    	public BackgroundThread(Context ctx,Uri uri, Bundle bd) {
    		this.context = ctx;
    		this.uri = uri;
    		this.bu = bd;
    	}
    	
    	public void run() {
			String pkg = getPackageName();
			String res = "", err="";
			//ottiene l'album_id di album/destinazione
			String album_id = bu.getString(pkg+"album_id");
			//utente dell'upload
			String user_id = bu.getString(pkg+"user_id");
			//ricerca l'access token del dato utente
			String acc_tok = Utili.getAccessToken(user_id);
			//prepara i bundle con i parametri per la connessione
			Bundle par = new Bundle();
			par.putString("access_token", acc_tok);

			boolean new_alb = bu.getBoolean(pkg+"newalbum");
			//se è un nuovo album lo crea prima di poter caricare la foto
			if(new_alb){
				par.putString("name",bu.getString(pkg+"album_title"));
				try {
					res = Qapi.openUrl(null, "https://graph.facebook.com/me/albums", "POST", par);
					JSONObject json = new JSONObject(res);
					if(json.has("id")){
						res = json.get("id").toString();
						err = "OK";
					}
				} catch (JSONException e) { 
					e.printStackTrace();
					err = e.getMessage();
				}catch (Qapi.QapiError qe){
					qe.printStackTrace();
					err = qe.getErrorMessage();
				}
			}
			//modifica l'id dell' album di destinazione alla risposta del server
			if(err.equals("OK")){
				album_id = res;
				err="";
			}
			
			//prepara la connessione http e la richiesta verso le foto dell'album
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost("https://graph.facebook.com/" +album_id +"/photos");
			
			try {
				//apre il file descriptor del file preso dall'uri
				ParcelFileDescriptor parcelFd = context.getContentResolver().openFileDescriptor(uri, "r");
				//con inputStream si crea un buffer che va a leggere dal uri
				InputStream in = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
				         
				//prepara l'entità multipart per la comunicaizone http
				MySimpleMultipartEntity mpEntity = new MySimpleMultipartEntity();
				// The stat size is read before the descriptor is closed; the data itself comes
				// from the separate input stream.
				mpEntity.setUploadListener(this, parcelFd.getStatSize());
				parcelFd.close();
				
				mpEntity.addPart("access_token", acc_tok);
				if(bu.getString(pkg+"foto_mess")!=null){
					mpEntity.addPart("message", bu.getString(pkg+"foto_mess"));
				}
				if(bu.getBoolean(pkg+"no_story")){
					mpEntity.addPart("no_story", "1");
				}
				
				mpEntity.addPart("filename", "source", in, "content/unknown", true);
	            mpEntity.writeLastBoundaryIfNeeds();
	            
				//inserisce le informazioni all'interno della richiesta
	            post.setEntity(mpEntity);
	            
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				err = e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				err = e.toString();
			}
			
			
			// An empty err is the only condition that sends the request. Errors from album
			// creation or from opening the file skip it, and they are still counted by
			// decUploadFiles.
			if(err.equals("")){
				try {
					//esegue la richiesta al server e resta in attesa della risposta
					HttpResponse response = httpClient.execute(post);
					//controlla il codicie di risposta
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						//legge tutta la risposta dal server
						res = EntityUtils.toString(response.getEntity());
						JSONObject json = new JSONObject(res);
						log.LogI("upload response: "+res);
						
						String img_id ="";
						if(json.has("id")){
							img_id = json.get("id").toString();
						}
					} else {
						log.LogE("Screw up with http - " + response.getStatusLine().getStatusCode());
						err = response.getStatusLine().toString();
					}
					response.getEntity().consumeContent();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					err = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					err = e.getMessage();
				} catch (JSONException e) {
					e.printStackTrace();
					err = e.getMessage();
				}
			}
			// Runs once per file whatever the outcome, so the file counter always reaches zero.
			decUploadFiles(err,false);
    	}

		@Override
		public void onChange(long part, int percent) {
			// Notifies only when the percentage changes, which limits notification updates to
			// about one hundred per file.
			if(percent != lastPercent){
				partialWritted = part;
				// Overall progress is the bytes of finished files plus this file's bytes, over the
				// total size. For example, 3000 done plus 500 of 4000 in total gives 87%.
				int totPercent = (int)(((totalWritted + part) * 100l) / total_length);
				// The file in progress is subtracted from the count.
				notif.uploadNotifChange(part,percent, total_files.intValue()-1, totPercent);
				lastPercent = percent;
			}
		}  
    }
	
    /**
     * Crea la prima notifica per aggiornare lo stato
     */
	private void creaUploadNotifications() {
		// Runs only when no executor exists. The single-thread pool keeps the uploads in sequence.
		if(executor == null){
			if(total_files == null){
				total_files = new AtomicInteger();
			}
			executor = Executors.newFixedThreadPool(1);
			notif = new Notifiche(this);
			notif.showNewUpload();
		}
	}
	
	/**
	 * 
	 * @param upl_err errore che sia stato commesso (da appendere ala lista degli errori)
	 * @param alltorm se vero interrompe tutto
	 */
	private void decUploadFiles(String upl_err, boolean alltorm) {
		if(upl_err!=null && !"".equals(upl_err)){
			upl_error += upl_err+"; ";
		}
		// Adds the last reported bytes of the file just finished, so later percentages start from
		// the correct offset.
		totalWritted += partialWritted;
		partialWritted = 0;
		
		// Returns while files remain, unless alltorm forces the reset. Errors gathered so far are
		// kept for the final message.
		if(total_files.decrementAndGet()>0 && !alltorm){
			return;
		}
		String msg;
		// Resets all counters so a later batch on the same instance starts from zero.
		executor.shutdownNow();
		executor = null;
		total_files=null;
		totalWritted=0; partialWritted=0;total_length=0;
		//avvisa al termine dei file
		if(upl_error.equals(""))
			msg = uploadService.this.getString(R.string.fb_upload_notif_endtextOK);
		else
			msg = uploadService.this.getString(R.string.fb_upload_notif_endtextER,upl_error);
		log.LogI("Finito tutti gli uploads");	
		//lancia una notifica a fine upload
		notif.uploadNotifEnd(msg);
		upl_error ="";
	}
}
