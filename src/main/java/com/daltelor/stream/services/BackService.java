/*
 * Runs a background refresh of notifications, unread message threads and friend requests. It runs
 * either for an intent delivered to this IntentService or for a client bound to the remote
 * interface. onHandleIntent drops network-change intents that come too soon after the last stored
 * refresh. It then checks connectivity, battery and the quiet-hours window before run calls
 * mScaricaNotifiche. That method sends one batched POST holding only the sub-requests that the
 * granted permissions allow, reads each answer in send order, and compares ids with the local
 * DbCache to find new items. It then shows system alerts and prunes stale cache rows. A static
 * partial wake lock is taken by callers through acquireStaticLock and released when each intent
 * finishes.
 */
package com.daltelor.stream.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.daltelor.stream.BackRemService;
import com.daltelor.stream.R;
import com.daltelor.stream.Utili;
import com.daltelor.stream.preferences;
import com.daltelor.stream.utili.Costanti;
import com.daltelor.stream.utili.DbCache;
import com.daltelor.stream.utili.FbError;
import com.daltelor.stream.utili.MySession;
import com.daltelor.stream.utili.Notifiche;
import com.daltelor.stream.utili.Qapi;
import com.daltelor.stream.utili.log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackService extends IntentService {
	/**
	 * Guards run against re-entry on this instance; it is set for the whole refresh and cleared in
	 * a finally block even when the fetch throws.
	 */
	private boolean onAggNotif = false;

	private static boolean suona = false;
	/**
	 * One wake lock shared by every instance and by the static acquire call, so the lock taken
	 * before the service starts is the same one released after the intent is handled; it is
	 * created lazily in getLock.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public BackService() {
		super("BackService");
	}

	public BackService(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		boolean run = true;
		try {
			Bundle extras = intent.getExtras();
			// Only network-change intents are throttled: they are dropped while the last
			// successful refresh is younger than TIMER_SERVICE_DELAY minutes. E.g. a delay of 15
			// gives TIMER_PERIOD 900000 ms, so a change 10 minutes after the last refresh does
			// nothing. Other intents skip this check.
			if (extras != null && extras.getBoolean("network_change", false)) {
				long TIMER_PERIOD = preferences.TIMER_SERVICE_DELAY * 60 * 1000;
				long now = System.currentTimeMillis();
				if (now - getOraUltimoAgg() < TIMER_PERIOD) {
					run = false;
				}
			}
			if (run && canRun(this)) {
				oncreate();
			}
		} finally {
			// Runs whatever the outcome, so the lock never stays held after a skipped or failed
			// refresh.
			releaseWakeLock(this);
		}
	}

	/**
	 * All three must pass: a connected active network, a power source or enough charge, and the
	 * time outside the disabled window with updates enabled.
	 */
	private boolean canRun(Context cnt) {
		return isConnectionActive(cnt) && BatteryStatus(cnt) && !isTimerDisabled();
	}

	/**
	 * Checks the enable flag again before refreshing, although canRun already fails through
	 * isTimerDisabled when it is off.
	 */
	private void oncreate() {
		log.LogI("BackService create");
		if (preferences.ENABLE_AGG_BACKSERVICE) {
			run();
		}
	}

	@Override
	public void onDestroy() {
		log.LogI("BackService destroy");
		super.onDestroy();
	}

	/**
	 * Releases only when held, because releasing an unheld reference-counted lock throws; an
	 * intent that arrives without a prior acquireStaticLock therefore ends quietly.
	 */
	private void releaseWakeLock(final Context cnt) {
		if (getLock(cnt).isHeld()) {
			log.LogI("BackService WakeLock release");
			getLock(cnt).release();
		}
	}

	/**
	 * A null active network, as in airplane mode, counts as not connected.
	 */
	private boolean isConnectionActive(final Context cnt) {
		ConnectivityManager cm = (ConnectivityManager) cnt.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean mConnOK = activeNetwork != null && activeNetwork.isConnected();
		log.LogI("connessione attiva?: " + mConnOK);
		return mConnOK;
	}

	/**
	 * Takes the shared lock that releaseWakeLock frees after the intent is handled, so the device
	 * stays awake across the hand-off to the worker thread.
	 */
	public static void acquireStaticLock(final Context context) {
		log.LogI("BackService WakeLock acquire");
		getLock(context).acquire();
	}

	/**
	 * synchronized so two concurrent first calls cannot create two separate locks.
	 */
	synchronized private static PowerManager.WakeLock getLock(final Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daltelor.stream_notif_wakelock");
		}

		return (lockStatic);
	}

	/**
	 * Returns true when background updates are off, or when the quiet window is on and the current
	 * time lies inside it, with both bounds included. The current time is moved to 1 January 1970
	 * with seconds cleared, so only the time of day remains when it is compared with
	 * DISABLE_TIMER_START and DISABLE_TIMER_STOP.
	 */
	private Boolean isTimerDisabled() {
		Boolean disable = false;
		if (!preferences.ENABLE_AGG_BACKSERVICE) {
			disable = true;
		} else if (preferences.DISABLE_TIMER) {
			long start = preferences.DISABLE_TIMER_START;
			long stop = preferences.DISABLE_TIMER_STOP;

			Calendar now = Calendar.getInstance();
			now.set(Calendar.YEAR, 1970);
			now.set(Calendar.MONTH, 0);
			now.set(Calendar.DAY_OF_MONTH, 1);
			now.set(Calendar.SECOND, 0);
			long ora = now.getTimeInMillis();

			if (ora >= start && ora <= stop) {
				disable = true;
			}
		}
		return disable;
	}

	/**
	 * A null receiver makes registerReceiver return the sticky battery intent without registering
	 * anything. A missing intent lets the refresh run. Otherwise the check passes when plugged
	 * into any source, or when the raw level reaches MIN_BATTERY_LEVEL. E.g. unplugged with level
	 * 20 and minimum 30 fails, while the same level on a charger passes.
	 */
	private Boolean BatteryStatus(Context cnt) {
		Boolean ok = false;
		if (!preferences.CHECK_BATTERY_LEVEL) {
			ok = true;
		} else {
			Intent batteryIntent = cnt.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryIntent == null) {
				log.LogE("BatteryIntent = null");
				ok = true;
			} else {
				int plug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				log.LogI("livello batteria: " + rawlevel + "; Power Source: " + plug);
				if (plug > 0 || rawlevel >= preferences.MIN_BATTERY_LEVEL) {
					ok = true;
				}
			}
		}
		return ok;
	}

	/**
	 * Bound clients run the same fetch as the timer but with notifAlarm false, and can also get
	 * the raw feed body.
	 */
	private final BackRemService.Stub mBinder = new BackRemService.Stub() {
		@Override
		public boolean ScaricaNotifiche() throws RemoteException {
			return mScaricaNotifiche(false);
		}

		@Override
		public String ScaricaFeed() throws RemoteException {
			return mScaricaFeed();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Returns the feed's raw JSON text with dates as unix seconds, or null when the request fails.
	 */
	private String mScaricaFeed() {
		Bundle bd = new Bundle();
		bd.putString("access_token", Utili.getAccessToken(null));
		bd.putString("date_format", "U"); // formato date: unix epoch date

		String feed = null;
		try {
			feed = Qapi.openUrl(this, "https://graph.facebook.com/me/feed", "GET", bd);
		} catch (Qapi.QapiError e) {
			e.printStackTrace();
		}
		return feed;
	}

	/**
	 * Error code 190 is taken as an expired session. The active session and its token are cleared,
	 * the stored session data is emptied and the periodic notification service is stopped. Any
	 * other code is ignored.
	 */
	private void stopNotificheSeNecessario(FbError err) {
		if (err.getErrorCode() == 190) { // session expired
			MySession sess = (MySession) MySession.getActiveSession();
			if (sess != null) {
				sess.closeAndClearTokenInformation();
			}
			Utili.session.clear();
			NotifAlarmReceiver.stopNotificationsService(this);
		}
	}

	/**
	 * Returns true only when a batch answer came back. It returns false when offline, when the
	 * token or session is missing, when the permissions lookup returns null, when no sub-request
	 * is allowed or when the POST fails. With notifAlarm true, as in a timer run, a top-level
	 * error is parsed with Utili.on_login set, then restored.
	 */
	private boolean mScaricaNotifiche(boolean notifAlarm) {
		JSONArray notif = null;
		JSONArray mess = null;
		JSONArray amic = null;
		Boolean notifOK = false;
		Boolean messOK = false;
		Boolean amicOK = false;
		String resp = null;
		boolean perm_notif = false;
		boolean perm_mail = false;
		boolean perm_friends = false;

		if (!isConnectionActive(this)) {
			log.LogE("Non connesso, return null");
		} else {
			String Acc_tok = Utili.getAccessToken(null);
			if (Acc_tok == null || MySession.getActiveSession() == null) {
				log.LogE("Aggiornamento notif. non eseguito: session vuota");
			} else {
				// Each granted permission adds one sub-request and sets its flag. The flags later
				// decide which answers are read and whether the missing-permission entry is added.
				JSONObject jo = Utili.getPermissions(this);

				if (jo != null) {
					JSONArray batch = new JSONArray();

					try {
						if (jo.has("manage_notifications")) {
							JSONObject query1 = new JSONObject();
							perm_notif = true;
							query1.put("method", "GET");
							query1.put(
									"relative_url",
									"fql/?locale="
											+ Utili.locale
											+ "&access_token="
											+ Acc_tok
											+ "&q=SELECT notification_id,sender_id,updated_time,title_text,body_text,href,app_id,is_unread,object_id,object_type,icon_url"
											+ " FROM notification WHERE recipient_id=me() AND is_hidden = 0");
							batch.put(query1);
						}
						if (jo.has("read_mailbox")) {
							JSONObject query2 = new JSONObject();
							perm_mail = true;
							query2.put("method", "GET");
							query2.put("relative_url",
									"fql/?access_token=" + Acc_tok + "&q=SELECT thread_id,unread,unseen,updated_time"
											+ " FROM thread WHERE folder_id = 0 AND unread != 0");
							batch.put(query2);
						}
						if (jo.has("read_requests")) {
							JSONObject query3 = new JSONObject();
							perm_friends = true;
							query3.put("method", "GET");
							query3.put("relative_url", "me/friendrequests/?access_token=" + Acc_tok);
							batch.put(query3);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					log.LogI("start scarico notifiche");
					Bundle par = new Bundle();
					par.putString("access_token", Acc_tok);
					par.putString("date_format", "U"); // formato date: unix epoch date
					par.putString("batch", batch.toString());

					// No POST is sent when none of the three permissions is present, so resp stays
					// null and the method returns false.
					if (perm_notif || perm_mail || perm_friends) {
						try {
							resp = Qapi.openUrl(null, "https://graph.facebook.com/", "POST", par);
						} catch (Qapi.QapiError e) {
							e.printStackTrace();
						}
					}
				}

				if (resp != null) {
					JSONArray ja = null;
					try {
						ja = new JSONArray(resp);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A body that is not an array is taken as a top-level error object. Parsing it
					// lets a thrown FbError clear the session and stop notifications.
					if (ja == null) {
						boolean on_login_or = Utili.on_login;
						if (notifAlarm) {
							Utili.on_login = true;
						}

						try {
							Qapi.parseJson(resp, null); // passare session in caso di logout
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (FbError e) { // session expired
							e.printStackTrace();
							stopNotificheSeNecessario(e);
						} finally {
							if (notifAlarm) {
								Utili.on_login = on_login_or;
							}
						}
					}

					// The answers come in the order the sub-requests were sent, so k counts only the
					// sections whose permission was found; a section without it stays null.
					int k = 0;
					if (ja != null && perm_notif) { // notifiche
						try {
							jo = ja.getJSONObject(k++);
							jo = Qapi.parseJson(jo.getString("body"), null); // passare session in caso di logout
							notif = jo.getJSONArray("data");
							notifOK = true;
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (FbError e) { // session expired
							e.printStackTrace();
							stopNotificheSeNecessario(e);
						}
					}

					if (ja != null && perm_mail) { // messaggi
						try {
							jo = ja.getJSONObject(k++);
							jo = Qapi.parseJson(jo.getString("body"), null); // passare session in caso di logout
							mess = jo.getJSONArray("data");
							messOK = true;
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (FbError e) { // session expired
							e.printStackTrace();
							stopNotificheSeNecessario(e);
						}
					}

					if (ja != null && perm_friends) { // amicizie
						try {
							jo = ja.getJSONObject(k++);
							jo = Qapi.parseJson(jo.getString("body"), null); // passare session in caso di logout
							amic = jo.getJSONArray("data");
							amicOK = true;
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (FbError e) { // session expired
							e.printStackTrace();
							stopNotificheSeNecessario(e);
						}
					}

					// Unread threads take at most one list item, whatever their number.
					int messCount = 0;
					if (mess != null) {
						messCount = mess.length() > 0 ? 1 : 0;
					}
					int notifCount = 0;
					if (notif != null) {
						notifCount = notif.length();
					}
					int amicCount = 0;
					if (amic != null) {
						amicCount = amic.length();
					}
					// One extra slot is reserved for a missing-permission entry when any of the
					// three is absent. E.g. without read_mailbox, 4 notifications and 2 requests
					// give itemCount 4+0+2+1 = 7, and slot 6 holds that entry.
					int err = 0;
					if (!perm_mail || !perm_notif || !perm_friends) {
						err = 1;
					}

					int itemCount = messCount + notifCount + amicCount + err;
					int messLength = 0;
					if (mess != null) {
						messLength = mess.length();
					}
					// The cache stays open through the notification, message and friend-request
					// passes and is closed after the last prune.
					DbCache db = Utili.SqlitedbOpen();

					int notifiche = 0;

					Bundle[] items = Utili.getNewNotifBundle(itemCount);

					String[] not = new String[notifCount];
					for (int i = 0; i < notifCount; i++) {
						JSONObject JO;
						try {
							JO = notif.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						// Notifications fill slots 0 to notifCount-1 in answer order; an entry
						// that fails to parse leaves its slot and id unset.
						items[i] = new Bundle();
						items[i].putInt("type", Costanti.NOTIF_TYPE_GENERAL_NOTIF);
						String _id = JO.optString("notification_id");
						items[i].putString("id", _id);
						not[i] = _id;
						items[i].putString("fromId", JO.optString("sender_id"));
						items[i].putString("titolo", JO.optString("title_text"));
						items[i].putString("body", JO.optString("body_text"));
						String href = JO.optString("href");
						items[i].putString("href", href);
						items[i].putBoolean("unread", JO.optString("is_unread").equals("1"));
						items[i].putString("appId", JO.optString("app_id"));
						String date = JO.optString("updated_time");
						items[i].putString("date", Utili.renderTimeStampLocale(date));
						items[i].putString("object_id", JO.optString("object_id"));
						items[i].putString("object_type", JO.optString("object_type"));
						items[i].putString("icon_url", JO.optString("icon_url"));
						items[i].putBoolean("nuova", false);

						if (suona) {
							notifiche++;
						}

						// A notification is new only when its href is a web link, its id is not
						// yet cached and it is unread. It is cached the first time it is seen even
						// when read, so it is never announced later.
						if (href != null) {
							if (href.startsWith("http")) {
								if (!db.isNotificationCached(not[i])) {
									db.insertNotification(not[i]);
									if (JO.optString("is_unread").equals("1")) {
										items[i].putBoolean("nuova", true);
										notifiche++;
									}
								}
							}
						}
					}
					if (notifiche > 0) {
						(new Notifiche(this)).showNewNotification(notifiche);
						notifiche = 0;
					}
					// Cached ids missing from this answer are pruned only when the section parsed
					// and was non-empty, so a failed or empty fetch keeps the cache.
					if (notifOK && notifCount != 0) {
						db.deleteOldNotifications(not);
					}

					JSONObject JO;
					int nm = 0;
					long updated = 0;
					boolean unseen = false;
					long time;
					// Adds up unread over all threads, and keeps the newest updated_time among
					// threads with unseen messages, in unix seconds because of date_format U.
					for (int i = 0; i < messLength; i++) {
						try {
							JO = mess.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
							continue;
						}
						nm += JO.optInt("unread");
						time = JO.optLong("updated_time");
						if (JO.optInt("unseen") != 0) {
							unseen = true;
							if (time > updated) {
								updated = time;
							}
						}
					}
					if (nm > 0) {
						// The message summary goes in the slot right after the notifications.
						items[notifCount] = new Bundle();
						items[notifCount].putInt("type", nm);
						String st;
						if (nm == 1) {
							st = getString(R.string.fb_notif_1mess_unread);
						} else {
							st = String.format(getString(R.string.fb_notif_mess_unread), nm);
						}
						items[notifCount].putString("titolo", st);
						items[notifCount].putString("date", "");
					}

					int unreadMail = (int) db.getMailUnreadCount();
					time = db.getMailUpdatedTime();
					if (suona) {
						unreadMail--;
					}
					// The message alert fires only when some thread has unseen messages newer than
					// the stored mail time. Its count is this fetch's unread total minus the
					// stored one, and at least the one new message.
					if (unseen && time < updated) {
						notifiche = Math.max(nm - unreadMail, 1);
						(new Notifiche(this)).showNewMessages(notifiche);
						notifiche = 0;
					}
					// Stores this fetch's unread total and newest unseen time for the next
					// comparison. E.g. a stored time of 1000 and a new unseen time of 1200 fire
					// the alert, then 1200 is saved. Without unseen threads, 0 is saved.
					if (messOK && perm_mail) {
						db.updateMailNotif(Integer.toString(nm), Long.toString(updated)); // uso unread come conteggio messaggi non letti
					}

					// Friend requests follow the notifications and the single message slot. A
					// request that fails to parse still gets a slot with empty fields.
					String[] ami = new String[amicCount];
					for (int i = 0; i < amicCount; i++) {
						items[i + notifCount + messCount] = new Bundle();
						String st = "";
						String name = "";
						String date = "";
						String body = "";
						Boolean unread = false;

						try {
							JO = amic.getJSONObject(i);
							JSONObject JSO = JO.getJSONObject("from");
							st = JSO.optString("id");
							name = JSO.optString("name");
							date = JO.optString("created_time");
							body = JO.optString("message");
							unread = JO.optBoolean("unread");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						ami[i] = st;
						items[i + notifCount + messCount].putString("fromId", st);
						items[i + notifCount + messCount].putString("fromName", name);
						items[i + notifCount + messCount].putInt("type", Costanti.NOTIF_TYPE_FRIEND_REQ);
						items[i + notifCount + messCount].putString("titolo",
								name + " " + getString(R.string.fb_notif_rich_amic));
						items[i + notifCount + messCount].putString("body", body);
						items[i + notifCount + messCount].putString("date", Utili.renderTimeStampLocale(date));
						items[i + notifCount + messCount].putBoolean("unread", unread);
						items[i + notifCount + messCount].putBoolean("nuova", false);

						// Same rule as notifications: a request is cached when first seen and
						// counted only if unread.
						if (!db.isFriendReqCached(st)) {
							db.insertFriendReq(st);
							if (unread) {
								items[i + notifCount + messCount].putBoolean("nuova", true);
								notifiche++;
							}
						}
					}
					if (suona) {
						notifiche++;
					}

					if (notifiche > 0) {
						(new Notifiche(this)).showNewFriendRequest(notifiche);
					}

					// Prunes cached request senders missing from a non-empty, parsed answer.
					if (amicOK && amicCount != 0) {
						db.deleteOldRequests(ami);
					}

					Utili.SqlitedbClose(db);

					// The permission entry takes the last slot and lists which permissions were
					// found, ordered notifications, mail, friends.
					if (err != 0) {
						items[itemCount - 1] = new Bundle();
						items[itemCount - 1].putInt("type", Costanti.NOTIF_TYPE_PERM_ERR);
						boolean[] bool = { perm_notif, perm_mail, perm_friends };
						items[itemCount - 1].putBooleanArray("permissions", bool);
						items[itemCount - 1].putString("date", "");
					}

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Skips when a refresh is already running on this instance. The stored last-update time is
	 * written only when the fetch returned true, and network-change intents compare against it.
	 */
	private void run() {
		try {
			if (onAggNotif) {
				return;
			}
			onAggNotif = true;

			if (mScaricaNotifiche(true)) {
				updateOraUltimoAgg();
			}
		} finally {
			onAggNotif = false;
		}
	}

	/**
	 * The stored value is in milliseconds; it is divided by 1000 only for the log text.
	 */
	private long getOraUltimoAgg() {
		DbCache db = Utili.SqlitedbOpen();
		long result = db.getLastAggiornamento();
		Utili.SqlitedbClose(db);
		log.LogI("Ultimo agg: " + Utili.renderTimeStampLocale(String.valueOf(result / 1000)));
		return result;
	}

	private void updateOraUltimoAgg() {
		DbCache db = Utili.SqlitedbOpen();
		db.updateAggiornamenti(System.currentTimeMillis());
		Utili.SqlitedbClose(db);
	}

}
