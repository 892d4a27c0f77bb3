/*
 * Schedules a repeating wake-up alarm whose broadcast returns to this receiver, which takes
 * BackService's static lock and then starts the service bound to the BACKSERVICE action;
 * stopNotificationsService cancels that alarm.
 */
package com.daltelor.stream.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.daltelor.stream.preferences;
import com.daltelor.stream.utili.actions;
import com.daltelor.stream.utili.log;

public class NotifAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context cnt, Intent intent) {
		log.LogI("Allarme notifiche ricevuto");
		BackService.acquireStaticLock(cnt);
		cnt.startService(new Intent(actions.BACKSERVICE));
	}
	
	public static void startNotificationsService(Context cnt){
		log.LogI("start notifications service");
	    AlarmManager mgr = (AlarmManager)cnt.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(cnt, NotifAlarmReceiver.class);
	    PendingIntent pi = PendingIntent.getBroadcast(cnt, 0, i, 0);
	    
	    // First fire 5 s from now, then every TIMER_SERVICE_DELAY minutes in milliseconds: a value
	    // of 15 gives 15*60*1000 = 900000 ms.
	    mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	    				SystemClock.elapsedRealtime()+5000, //tra 5 secondi 
	    				preferences.TIMER_SERVICE_DELAY*60*1000,//Ogni tot minuti
	    				pi);
	}
	 
	public static void stopNotificationsService(Context cnt){
		log.LogI("stop notifications service");
		AlarmManager mgr = (AlarmManager)cnt.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(cnt, NotifAlarmReceiver.class);
	    // Same component and request code 0 as at scheduling, so this PendingIntent matches the
	    // alarm and cancel removes it.
	    PendingIntent pi = PendingIntent.getBroadcast(cnt, 0, i, 0);
	    mgr.cancel(pi);
	}
	
	
}
