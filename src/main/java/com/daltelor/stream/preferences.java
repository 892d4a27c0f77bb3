/*
 * Holds the app settings in static fields that other code reads, and provides the settings screen.
 * load copies the stored preferences into these fields, keeping the current value as the default
 * for any missing key. It then applies the disk-cache choice and restarts the notification
 * service. The screen inflates R.xml.preferenze and handles two preferences itself: two time
 * pickers store the start and stop of the disable-timer window as epoch milliseconds. It also
 * checks a checkbox for notification forwarding against the receivers that are installed. Values
 * written by the screen reach the static fields only on the next call to load.
 */
package com.daltelor.stream;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import com.daltelor.stream.Utili;
import com.daltelor.stream.services.NotifAlarmReceiver;
import com.daltelor.stream.utili.FileIO;
import com.daltelor.stream.utili.log;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class preferences extends PreferenceActivity {
	public static Boolean ENABLE_AGG_BACKSERVICE = true, CHECK_BATTERY_LEVEL = true, DISABLE_TIMER = false, DISK_CACHE_EXT = true, NOTIF_VIBRA = true, NOTIF_LED = true,
			NOTIF_SOUND = true;
	public static long DISABLE_TIMER_START = 0, DISABLE_TIMER_STOP = 0;
	/**
	 * THEME is read in onCreate, so a theme change from load shows only on screens created later.
	 */
	public static int TIMER_SERVICE_DELAY = 60, MIN_BATTERY_LEVEL = 30, MAX_TIME_CACHE = 48, THEME = R.style.MyThemeWhite;
	public static boolean ENABLE_BACKSERVICE_BOOT = true, NOTIFICATONS_SET_READ = true, SEND_PM_CHAT = true, DIM_TEXT_BIG = false, NOTIF_ENABLE_NOTIFYLITE = false;
	public static String NOTIF_RINGTONE = "content://settings/system/notification_sound";
	/**
	 * Accepted permissions, parsed from the "perm_accettati" preference. The value stays null
	 * until load succeeds and keeps its previous value if the stored JSON is invalid.
	 */
	public static JSONObject PERMESSI = null;
	private final static int DIALOG_STARTPICKER = 0, DIALOG_STOPPICKER = 1;
	private Preference mTimeStart, mTimeStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the preference views are inflated with
		// it.
		setTheme(THEME);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferenze);
		mTimeStart = findPreference("disable_timer_start");
		mTimeStop = findPreference("disable_timer_stop");
	}

	/**
	 * Every field keeps its current value when its key is missing, and numeric settings stored as
	 * text also keep it when they are empty or not a number.
	 */
	public static void load(Context cnt) {
		String tmp;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cnt);
		ENABLE_AGG_BACKSERVICE = pref.getBoolean("enable_backservice", ENABLE_AGG_BACKSERVICE);
		ENABLE_BACKSERVICE_BOOT = pref.getBoolean("enable_backservice_boot", ENABLE_BACKSERVICE_BOOT);
		tmp = pref.getString("timer_service_delay", String.valueOf(TIMER_SERVICE_DELAY));
		if (!tmp.equals("")) {
			try {
				TIMER_SERVICE_DELAY = Integer.parseInt(tmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Clamps the service delay to at least 5: a stored "3" becomes 5, and "abc" keeps 60 by
		// default, which is above the floor.
		if (TIMER_SERVICE_DELAY <= 5) {
			TIMER_SERVICE_DELAY = 5;
		}
		CHECK_BATTERY_LEVEL = pref.getBoolean("check_battery_level", CHECK_BATTERY_LEVEL);
		tmp = pref.getString("min_battery_level", String.valueOf(MIN_BATTERY_LEVEL));
		if (!tmp.equals("")) {
			try {
				MIN_BATTERY_LEVEL = Integer.parseInt(tmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		DISABLE_TIMER = pref.getBoolean("disable_timer", DISABLE_TIMER);
		DISABLE_TIMER_START = pref.getLong("disable_timer_start", DISABLE_TIMER_START);
		DISABLE_TIMER_STOP = pref.getLong("disable_timer_stop", DISABLE_TIMER_STOP);
		NOTIFICATONS_SET_READ = pref.getBoolean("notifications_set_read", NOTIFICATONS_SET_READ);
		DISK_CACHE_EXT = pref.getBoolean("disk_cache_ext", DISK_CACHE_EXT);
		tmp = pref.getString("max_time_cache", String.valueOf(MAX_TIME_CACHE));
		if (!tmp.equals("")) {
			try {
				MAX_TIME_CACHE = Integer.parseInt(tmp);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Two booleans give one of four styles: black or white, each with a big-font "_b" variant,
		// so theme_black plus theme_big_font gives MyThemeBlack_b.
		THEME = (pref.getBoolean("theme_black", false)) ? R.style.MyThemeBlack : R.style.MyThemeWhite;
		if (pref.getBoolean("theme_big_font", false)) {
			if (THEME == R.style.MyThemeBlack) {
				THEME = R.style.MyThemeBlack_b;
			} else {
				THEME = R.style.MyThemeWhite_b;
			}
		}
		SEND_PM_CHAT = pref.getBoolean("send_pm_chat", SEND_PM_CHAT);
		NOTIF_ENABLE_NOTIFYLITE = pref.getBoolean("notif_enable_notifylite", NOTIF_ENABLE_NOTIFYLITE);
		NOTIF_VIBRA = pref.getBoolean("notif_vibrate", NOTIF_VIBRA);
		NOTIF_LED = pref.getBoolean("notif_led", NOTIF_LED);
		NOTIF_SOUND = pref.getBoolean("notif_sound", NOTIF_SOUND);
		NOTIF_RINGTONE = pref.getString("notif_ringtone", NOTIF_RINGTONE);
		// json perm accettate
		try {
			PERMESSI = new JSONObject(pref.getString("perm_accettati", "{}"));
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
		FileIO.enableDiskCache(cnt, DISK_CACHE_EXT);
		log.LogD("Preferences: stop service");
		// The service is always stopped first and started again only when background updates are
		// enabled and Utili.session is not empty, so turning the option off or having no session
		// leaves it stopped.
		NotifAlarmReceiver.stopNotificationsService(cnt);
		if (ENABLE_AGG_BACKSERVICE && !(Utili.session.isEmpty())) {
			NotifAlarmReceiver.startNotificationsService(cnt);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog d = null;
		Calendar calendar;
		switch (id) {
		case DIALOG_STARTPICKER:
			calendar = Calendar.getInstance();
			d = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					onTimeStartSet(view, hourOfDay, minute);
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
			break;
		case DIALOG_STOPPICKER:
			calendar = Calendar.getInstance();
			d = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					onTimeStopSet(view, hourOfDay, minute);
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
			break;
		}
		return d;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPrepareDialog(int id, Dialog d) {
		SharedPreferences pref;
		Calendar calendar;
		TimePickerDialog timePicker;
		long time;
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		switch (id) {
		case DIALOG_STARTPICKER:
			// With nothing stored, the static field's value is the default, which is 0 until load
			// reads a value.
			time = pref.getLong("disable_timer_start", DISABLE_TIMER_START);
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			timePicker = ((TimePickerDialog) d);
			timePicker.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			break;
		case DIALOG_STOPPICKER:
			time = pref.getLong("disable_timer_stop", DISABLE_TIMER_STOP);
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			timePicker = ((TimePickerDialog) d);
			timePicker.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			break;
		}
	}

	private void onTimeStopSet(TimePicker view, int hourOfDay, int minute) {
		long time;
		SharedPreferences pref;
		SharedPreferences.Editor edit;
		Calendar calendar;
		// Year, month and day are pinned to the epoch's first day in the device time zone, so the
		// stored long depends mainly on the chosen hour and minute. For example, picking 22:30
		// stores the millis for 22:30 that day, and the summary shows it in the locale's time
		// format.
		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 1970);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		time = calendar.getTime().getTime();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = pref.edit();
		edit.putLong("disable_timer_stop", time);
		// Only the preference is written here; DISABLE_TIMER_STOP changes on the next load.
		edit.commit();
		mTimeStop.setSummary(DateFormat.getTimeFormat(this).format(time));
	}

	public void onTimeStartSet(TimePicker view, int hourOfDay, int minute) {
		long time;
		SharedPreferences pref;
		SharedPreferences.Editor edit;
		Calendar calendar;
		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 1970);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		// Same as getTime().getTime() in onTimeStopSet; both give epoch milliseconds.
		time = calendar.getTimeInMillis();
		// Save time
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = pref.edit();
		edit.putLong("disable_timer_start", time);
		edit.commit();
		mTimeStart.setSummary(DateFormat.getTimeFormat(this).format(time));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean ret = true;
		// Returning false for the time preferences leaves the click to the picker dialog opened
		// here.
		if (preference == mTimeStart) {
			showDialog(DIALOG_STARTPICKER);
			ret = false;
		} else if (preference == mTimeStop) {
			showDialog(DIALOG_STOPPICKER);
			ret = false;
		} else if (preference.getKey().equals("notif_enable_notifylite")) {
			// Checks only when the box is being turned on: if no broadcast receiver handles the
			// droidnotify action, a toast is shown and the box is unchecked again.
			if (((CheckBoxPreference) preference).isChecked()) {
				Intent viewIntent = new Intent("apps.droidnotify.api.NOTIFICATION_RECEIVED");
				PackageManager pm = getPackageManager();
				List<ResolveInfo> list = pm.queryBroadcastReceivers(viewIntent, 0);
				if (list.isEmpty()) {
					Toast.makeText(this, getString(R.string.fb_droidnotify_not_found), Toast.LENGTH_LONG).show();
					((CheckBoxPreference) preference).setChecked(false);
				}
			}
			ret = false;
		} else
			ret = super.onPreferenceTreeClick(preferenceScreen, preference);
		return ret;
	}
}
