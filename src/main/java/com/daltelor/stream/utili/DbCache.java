package com.daltelor.stream.utili;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database locale nella quale sono contenuti tutte le informazioni
 * riguardanti elementi online troppe volte richiesti (notifications, requests, mailbox)
 * 
 */
public class DbCache {
	/**
	 * Table and column names shared by the create statements, the queries and the upgrade.
	 */
	static class DbMetaData {
		static final String ID = "_id";
		//tabella per le notifiche
		static final String NOTIF_TABLE = "notifications";
		static final String NOTIF_OLD = "old";
		
		//tabella per le richieste di amicizia
		static final String REQ_TABLE = "friend_request";
		static final String REQ_OLD = "old";
		static final String REQ_FROMID = "uid_from";
		
		//tabella per i contatori vari(mail, richieste e notifiche non lette)
		static final String MAIL_TABLE = "mailbox_folder";
		static final String MAIL_UNREAD = "unread_count";
		static final String UNREAD_THREADS_TABLE = "unread_threads";
		static final String UNREAD_THREADS_COUNT = "unread_count";
		static final String MAIL_UPDATED_TIME = "updated_time";
		
		//Tabella dell'ultimo controllo segnalazioni ricevute
		static final String AGG_TABLE = "aggiornamenti";
		static final String AGG_LAST = "last";
	}
	/**
	 * Il database dentro cui si trovano tutte le tabelle
	 */
	private SQLiteDatabase mDb;
	private DbHelper mDbHelper;
	private Context mContext;
	
	private static final String DB_NAME = "dbcache.db";
	/**
	 * Raising this value runs onUpgrade on existing databases. Each new version needs a matching
	 * step there.
	 */
	private static final int DB_VERSION = 3;
	
	//COMANDI DI CREAZIONE DELLE SINGOLE TABELLE
	//crea la tabella delle notifiche.
	private static final String NOTIF_TABLE_CREATE =
		    "CREATE TABLE IF NOT EXISTS "+DbMetaData.NOTIF_TABLE+" ("+
		    DbMetaData.ID+" integer primary key, "+
		    DbMetaData.NOTIF_OLD+" text); ";
	//crea la tabella delle richieste.
	private static final String REQ_TABLE_CREATE =
		    "CREATE TABLE IF NOT EXISTS "+DbMetaData.REQ_TABLE+" ("+
		    DbMetaData.ID+" integer primary key autoincrement, "+
		    DbMetaData.REQ_FROMID+" text not null, "+
		    DbMetaData.REQ_OLD+" text); ";
	//crea la tabella della mailbox
	private static final String MAIL_TABLE_CREATE =
		    "CREATE TABLE IF NOT EXISTS "+DbMetaData.MAIL_TABLE+" ("+
		    DbMetaData.ID+" integer primary key, "+
		    DbMetaData.MAIL_UNREAD+" text not null,"+
		    DbMetaData.MAIL_UPDATED_TIME+" text not null); ";
	//crea la tabella dell'ultimo controllo 
	private static final String AGG_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS "+DbMetaData.AGG_TABLE+" ("+
			DbMetaData.ID+" integer primary key, "+
			DbMetaData.AGG_LAST+" integer); ";
	//AGGIORNAMENTO DA LA VERSIONE 2 ALLA VERSIONE 3
	private static final String MAIL_TABLE_ALTER_v3 = "ALTER TABLE "+DbMetaData.MAIL_TABLE+
			" ADD COLUMN "+DbMetaData.MAIL_UPDATED_TIME+" text not null DEFAULT ''";
	
	/**
	 * crea un nuovo database senza aprire alcuna connessione
	 * per stabilire la connessione va fatto manualmente con open()
	 * @param ctx
	 */
	public DbCache(Context ctx) {
		mContext = ctx;
		mDbHelper = new DbHelper(mContext, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * stabilisce la connessione con il database
	 * (attribuisce in modo condiviso alla variabile this.mDb)
	 */
	public void open(){
		log.LogW("apertura database");
		mDb = mDbHelper.getWritableDatabase();
	}
	/**
	 * Chiude il database
	 */
	public void close(){
		log.LogW("chiusura database");
		mDb.close();
	}
	
	public long insertNotification(String Notif_ID){
		// Returns -2 when the database is closed, and -1 when the insert fails.
		long result = -2;
		ContentValues cv = new ContentValues();
		cv.put(DbMetaData.ID, Notif_ID);
		if(mDb.isOpen())
			result = mDb.insertWithOnConflict(DbMetaData.NOTIF_TABLE,
					null,cv,SQLiteDatabase.CONFLICT_REPLACE);
		return result;
		
	}
	
	public void deleteOldNotifications(String[] currNotificatId){
		// The base clause keeps the WHERE valid when the array is empty, and then it deletes every
		// row with an id other than 0. Each id passed adds one placeholder, so the ids passed are
		// kept and all other rows are deleted.
		String where = "_id"+"!=0";
		StringBuilder where_b = new StringBuilder();
		where_b.append(where);
		
		for (int i = 0; i < currNotificatId.length ; i++) {
			where_b.append(" AND ").append("_id").append("!=").append("?");
		}
		where = where_b.toString();
		
		if(mDb.isOpen()){
			int del = mDb.delete(DbMetaData.NOTIF_TABLE, where, currNotificatId);
			log.LogD("Notifiche eliminate dal db: " + del);
		}
	}
	
	public Boolean isNotificationCached(String Notif_ID){
		boolean result = false;
		
		if(mDb.isOpen()){
			Cursor cur = mDb.query(DbMetaData.NOTIF_TABLE,
					null,
					// select
					DbMetaData.ID+"=?",
					new String[]{Notif_ID},//whereArgs,
					//nessun raggruppamento
					null,null,
					//ordine di default
					null);
			cur.moveToFirst();
			if(cur.getCount()!=0)
				result = true;
			else result = false;
			cur.close();
		}
		return result;
	}
	
	///REQUESTS///
	/**
	 * Inserisce una nuova notifica di richiesta di amicizia
	 * @param UidFrom
	 * @return
	 */
	public long insertFriendReq(String UidFrom){
		long result = -2;
		ContentValues cv = new ContentValues();
		cv.put(DbMetaData.REQ_FROMID, UidFrom);
		if(mDb.isOpen())
			result = mDb.insertWithOnConflict(DbMetaData.REQ_TABLE,
					null,cv,SQLiteDatabase.CONFLICT_REPLACE);
		return result;
		
	}
	
	public void deleteOldRequests(String[] currFromId){
		// Same pattern as deleteOldNotifications: rows whose sender is in currFromId are kept and
		// all others are deleted.
		String where = DbMetaData.REQ_FROMID+"!=0";
		
		for (int i = 0; i < currFromId.length ; i++) {
			where += " AND "+DbMetaData.REQ_FROMID+"!=?";
		}
		
		if(mDb.isOpen())
			mDb.delete(DbMetaData.REQ_TABLE, where, currFromId);
	}
	
	public Boolean isFriendReqCached(String UidFrom){
		boolean result = false;
		// A null or empty id reports true, so callers treat it as already cached and skip it.
		if(UidFrom==null || UidFrom.equals("")){
			return true;//lancia un codice di "stoppa tutto" perchè è un uid non valido
		}
		
		if(mDb.isOpen()){
			Cursor cur = mDb.query(DbMetaData.REQ_TABLE,
					null,
					// select
					DbMetaData.REQ_FROMID+"=?",
					new String[]{UidFrom},//whereArgs,
					//nessun raggruppamento
					null,null,
					//ordine di default
					null);
			if(cur.getCount()!=0)
				result = true;
			else result = false;
			cur.close();
		}
		return result;
	}
	
	///MAILBOX///
	/**
	 * Aggiorna la riga unica della mailbox_folder
	 * @param UnreadCount
	 * @param UpdatedTime
	 * @return
	 */
	public long updateMailNotif(String UnreadCount, String UpdatedTime){
		long result  =-2;
		ContentValues cv = new ContentValues();
		// A fixed id of 1 with REPLACE keeps a single row that is overwritten on each update.
		cv.put(DbMetaData.ID, "1");
		cv.put(DbMetaData.MAIL_UNREAD, UnreadCount);
		cv.put(DbMetaData.MAIL_UPDATED_TIME, UpdatedTime);
		if(mDb.isOpen())
			result = mDb.insertWithOnConflict(DbMetaData.MAIL_TABLE,
					null,cv,SQLiteDatabase.CONFLICT_REPLACE);
		
		return result;
	}
	
	/**
	 * Restituisce il numero di messaggi non letti salvato
	 */
	public long getMailUnreadCount() {
		long result = 0;
		if(mDb.isOpen()){
			Cursor cur = mDb.query(DbMetaData.MAIL_TABLE,
					null,
					// select
					null,
					null,//whereArgs,
					//nessun raggruppamento
					null,null,
					//ordine di default
					null);
			// Returns 0 when the row does not exist yet.
			if(cur.getCount()>0){
				cur.moveToNext();
				result = 
					cur.getLong(
							cur.getColumnIndex(DbMetaData.MAIL_UNREAD));
			}
			cur.close();
		}
		return result;
	}
	
	public long getMailUpdatedTime() {
		long result = 0;
		if(mDb.isOpen()){
			Cursor cur = mDb.query(DbMetaData.MAIL_TABLE,
					null,
					// select
					null,
					null,//whereArgs,
					//nessun raggruppamento
					null,null,
					//ordine di default
					null);
			if(cur.getCount()>0){
				cur.moveToNext();
				result = 
					cur.getLong(
							cur.getColumnIndex(DbMetaData.MAIL_UPDATED_TIME));
			}
			cur.close();
		}
		return result;
	}
	
	
	/////////ULTIMO AGGIORNAMENTO DEL SERVICE//////////////
	public long getLastAggiornamento() {
		// Returns 0 when no check has been stored yet.
		long result = 0;
		if(mDb.isOpen()){
			Cursor cur = mDb.query(DbMetaData.AGG_TABLE,
					null,
					// select
					null,
					null,//whereArgs,
					//nessun raggruppamento
					null,null,
					//ordine di default
					null);
			if(cur.getCount()>0){
				cur.moveToNext();
				result = 
					cur.getLong(
							cur.getColumnIndex(DbMetaData.AGG_LAST));
			}
			cur.close();
		}
		return result;
	}
	public long updateAggiornamenti(long time){
		long result = -2;
		ContentValues cv = new ContentValues();
		// A single row with id 1, overwritten by REPLACE on each update.
		cv.put(DbMetaData.ID, "1");
		cv.put(DbMetaData.AGG_LAST, time);
		if(mDb.isOpen())
			result = mDb.insertWithOnConflict(DbMetaData.AGG_TABLE,
					null,cv,SQLiteDatabase.CONFLICT_REPLACE);
		
		return result;
	}
	
	
	private class DbHelper extends SQLiteOpenHelper{

		public DbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		private void createTables(SQLiteDatabase _db){
			_db.execSQL(NOTIF_TABLE_CREATE);
			_db.execSQL(REQ_TABLE_CREATE);
			_db.execSQL(MAIL_TABLE_CREATE);
			_db.execSQL(AGG_TABLE_CREATE);
		}

		private void deleteTables(SQLiteDatabase _db){
			_db.execSQL("DROP TABLE IF EXISTS "+DbMetaData.NOTIF_TABLE);
			_db.execSQL("DROP TABLE IF EXISTS "+DbMetaData.REQ_TABLE);
			_db.execSQL("DROP TABLE IF EXISTS "+DbMetaData.MAIL_TABLE);
			_db.execSQL("DROP TABLE IF EXISTS "+DbMetaData.AGG_TABLE);
		}
		
		@Override
		public void onCreate(SQLiteDatabase _db) {
			createTables(_db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			//in caso di errore resetta il database
			try{
				// Checks only newVersion. An upgrade from version 2 runs the CREATE again, which
				// IF NOT EXISTS makes harmless.
				if(newVersion >=2)
					_db.execSQL(AGG_TABLE_CREATE);
				// NOT NULL with a DEFAULT is required for ALTER ADD COLUMN on existing rows. If
				// the column already exists, the catch below rebuilds the tables and the cached
				// data is lost.
				if(newVersion >=3)
					_db.execSQL(MAIL_TABLE_ALTER_v3);
			}catch(SQLException e){
				e.printStackTrace();
				deleteTables(_db);
				createTables(_db);
			}
		}
		
	}
	
}
