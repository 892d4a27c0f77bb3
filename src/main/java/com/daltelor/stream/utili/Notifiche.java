/*
 * Posts the app's status-bar alerts for new notifications, messages and friend requests, plus
 * progress entries for uploads and downloads, all through the NotificationManager fetched from the
 * context given to the constructor. Each of the three count alerts either goes to the status bar
 * or, when the NOTIF_ENABLE_NOTIFYLITE preference is set, goes out as a broadcast carrying the
 * same text and a PendingIntent built by getPendingIntent. Upload and download entries follow a
 * start, change, end order: the show method builds and stores the Notification, the change method
 * edits its RemoteViews, and the end method swaps in plain text and makes it dismissible. Each
 * kind posts under its own fixed ID, so a new call replaces the earlier entry of that kind instead
 * of adding a second one.
 */
package com.daltelor.stream.utili;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.daltelor.stream.R;
import com.daltelor.stream.preferences;

import java.io.File;

public class Notifiche {

    // Status Bar NotificationManager
    private NotificationManager notificationManager;
    /**
     * Fixed IDs for NotificationManager.notify; posting again with the same ID updates the entry
     * already shown, which is how repeated count alerts and progress updates stay as one entry
     * each.
     */
    private static final int NotifRef = 100;
    private static final int MessRef = 101;
    private static final int AmicRef = 102;
    private static final int Upload_NOTIF_ID = 110;
    private static final int Download_NOTIF_ID = 120;
    /**
     * Bit mask of Notification.DEFAULT_* flags built in the constructor and OR-ed into each
     * status-bar count alert; it starts at 0, so with vibrate and LED both off no defaults are
     * added.
     */
    private int Notification_defaults;

    // DroidNotifyAPI Constants
    private static final String DROID_NOTIFY_API_ENABLE_STATUS_BAR_NOTIFICATION = "enableStatusBarNotification";
    /**
     * Extra keys and values read by whichever app receives the broadcast from sendDroidNotify;
     * they must match what that receiver expects, so changing a string breaks the hand-off.
     */
    private static final String DROID_NOTIFY_API_STATUS_BAR_NOTIFICATION_SOUND_URI = "statusBarNotificationSoundURI";
    private static final String DROID_NOTIFY_API_STATUS_BAR_NOTIFICATION_VIBRATE_SETTING = "statusBarNotificationVibrateSetting";
    private static final String DROID_NOTIFY_API_STATUS_BAR_NOTIFICATIONS_VIBRATE_ALWAYS_VALUE = "0";
    private static final String DROID_NOTIFY_API_TIMESTAMP = "timeStamp"; 
    private static final String DROID_NOTIFY_API_PACKAGE = "package";
    private static final String DROID_NOTIFY_API_DISPLAY_TEXT = "displayText";
    private static final String DROID_NOTIFY_API_VIEW_PENDINGINTENT = "viewPendingIntent";

    private Context cnt;

    // Constructor
    public Notifiche(Context cnt){
        this.cnt=cnt;
        notificationManager = (NotificationManager) cnt.getSystemService(Context.NOTIFICATION_SERVICE);
        // The vibrate and LED preferences are read only here, so a later change to them affects
        // only objects created afterwards, unlike the sound preference, which each show method
        // reads at call time.
        if(preferences.NOTIF_VIBRA){
            Notification_defaults |= Notification.DEFAULT_VIBRATE;
        }
        if(preferences.NOTIF_LED){
            Notification_defaults |= Notification.DEFAULT_LIGHTS;
        }
    }


    public void showNewNotification(int NotifCount){
        // With this preference on, no status-bar entry is posted; the alert is handed to another
        // app as a broadcast, and the sound and vibrate choices travel as extras added in
        // sendDroidNotify.
        if(preferences.NOTIF_ENABLE_NOTIFYLITE){
            Intent broadcastNotificationIntent = new Intent();
            broadcastNotificationIntent.setAction("apps.droidnotify.api.NOTIFICATION_RECEIVED");
            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_TIMESTAMP, System.currentTimeMillis());
            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_PACKAGE, cnt.getPackageName());
            // getString with a format argument puts the count into the resource's placeholder, so
            // a count of 3 yields the resource text with 3 in place.
            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_DISPLAY_TEXT, cnt.getString(R.string.fb_backserv_newnotif_text, NotifCount));
            PendingIntent nullPendingIntent = getPendingIntent(actions.SHOW_NOTIFICATIONS);
            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_VIEW_PENDINGINTENT, nullPendingIntent);
            sendDroidNotify(broadcastNotificationIntent);
        }else{
            String TicketText = cnt.getString(R.string.fb_backserv_newnotif);
            long when = System.currentTimeMillis();
            // The ticker text appears briefly when posted; the expanded text set below carries the
            // count.
            Notification notification = new Notification(R.drawable.notifiche, TicketText, when);
            // Prepare intent which is triggered if the
            // notification is selected
            String expandedText = String.format(cnt.getString(R.string.fb_backserv_newnotif_text),NotifCount);
            notification.setLatestEventInfo(cnt, "Stream for Android", expandedText, getPendingIntent(actions.SHOW_NOTIFICATIONS));
            notification.defaults|=Notification_defaults;
            // FLAG_AUTO_CANCEL removes the entry once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The ringtone preference is parsed as a URI only when sound is enabled; the defaults
            // mask never holds DEFAULT_SOUND, so with sound off the alert is silent.
            if(preferences.NOTIF_SOUND){notification.sound= Uri.parse(preferences.NOTIF_RINGTONE);}

            notificationManager.notify(NotifRef, notification);

        }
    }

    /**
     * Same two paths as showNewNotification, but with the message strings and icon, the
     * SHOW_MESSAGES action and the MessRef ID.
     */
    public void showNewMessages(int MessageCount){

        if(preferences.NOTIF_ENABLE_NOTIFYLITE){

            Intent broadcastNotificationIntent = new Intent();

            broadcastNotificationIntent.setAction("apps.droidnotify.api.NOTIFICATION_RECEIVED");

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_TIMESTAMP, System.currentTimeMillis());    

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_PACKAGE, cnt.getPackageName());

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_DISPLAY_TEXT, cnt.getString(R.string.fb_backserv_newmess_text, MessageCount));

            PendingIntent nullPendingIntent = getPendingIntent(actions.SHOW_MESSAGES);

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_VIEW_PENDINGINTENT, nullPendingIntent);

            sendDroidNotify(broadcastNotificationIntent);

        }else{
            String TicketText = cnt.getString(R.string.fb_backserv_newmess);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(R.drawable.messaggi, TicketText, when);
            // Prepare intent which is triggered if the
            // notification is selected
            String expandedText = String.format(cnt.getString(R.string.fb_backserv_newmess_text),MessageCount);
            notification.setLatestEventInfo(cnt, "Stream for Android", expandedText, getPendingIntent(actions.SHOW_MESSAGES));
            notification.defaults|=Notification_defaults;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if(preferences.NOTIF_SOUND){notification.sound= Uri.parse(preferences.NOTIF_RINGTONE);}
            notificationManager.notify(MessRef, notification);
        }
    }

    /**
     * Same two paths again; the tap opens SHOW_NOTIFICATIONS like showNewNotification, but posting
     * under AmicRef lets both entries be visible at once.
     */
    public void showNewFriendRequest(int RequestCount){


        if(preferences.NOTIF_ENABLE_NOTIFYLITE){

            Intent broadcastNotificationIntent = new Intent();

            broadcastNotificationIntent.setAction("apps.droidnotify.api.NOTIFICATION_RECEIVED");

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_TIMESTAMP, System.currentTimeMillis());    

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_PACKAGE, cnt.getPackageName());

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_DISPLAY_TEXT, cnt.getString(R.string.fb_backserv_newamici_text, RequestCount));

            PendingIntent nullPendingIntent = getPendingIntent(actions.SHOW_NOTIFICATIONS);

            broadcastNotificationIntent.putExtra(DROID_NOTIFY_API_VIEW_PENDINGINTENT, nullPendingIntent);

            sendDroidNotify(broadcastNotificationIntent);

        }else{

            String TicketText = cnt.getString(R.string.fb_backserv_newamici);
            long when = System.currentTimeMillis();
            Notification notification = new Notification(R.drawable.amici, TicketText, when);
            // Prepare intent which is triggered if the
            // notification is selected
            String expandedText = String.format(cnt.getString(R.string.fb_backserv_newamici_text),RequestCount);
            notification.setLatestEventInfo(cnt, "Stream for Android", expandedText, getPendingIntent(actions.SHOW_NOTIFICATIONS));
            notification.defaults|=Notification_defaults;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if(preferences.NOTIF_SOUND){notification.sound= Uri.parse(preferences.NOTIF_RINGTONE);}
            notificationManager.notify(AmicRef, notification);
        }
    }

    /**
     * Every call uses request code 0, so the returned PendingIntents differ only by action;
     * notification and friend-request alerts share the SHOW_NOTIFICATIONS one, and
     * FLAG_UPDATE_CURRENT reuses an existing match instead of failing. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from outside an activity.
     */
    private PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(action);
        // Start the activity in a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Return the intent
        return PendingIntent.getActivity(cnt, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void sendDroidNotify(Intent intent){

        // Set the notification ring tone and vibrate settings if applicable
        intent.putExtra(DROID_NOTIFY_API_ENABLE_STATUS_BAR_NOTIFICATION, true);

        // Sound and vibrate extras are added only when the matching preference is on; otherwise
        // the key is absent from the broadcast rather than set to false.
        if(preferences.NOTIF_SOUND){
            intent.putExtra(DROID_NOTIFY_API_STATUS_BAR_NOTIFICATION_SOUND_URI, preferences.NOTIF_RINGTONE);    
        }
        if(preferences.NOTIF_VIBRA){
            intent.putExtra(DROID_NOTIFY_API_STATUS_BAR_NOTIFICATION_VIBRATE_SETTING, DROID_NOTIFY_API_STATUS_BAR_NOTIFICATIONS_VIBRATE_ALWAYS_VALUE);        
        }
        cnt.sendBroadcast(intent);

    }

    // Upload Notification
    private Notification mUploadNotification;
    /**
     * Upload state shared by showNewUpload, uploadNotifChange and uploadNotifEnd; both fields are
     * null until showNewUpload runs, so the other two must only be called after it.
     */
    private PendingIntent mUploadContentIntent;
    public void showNewUpload() {

        Intent notificationIntent = new Intent();
        // The content intent wraps an empty Intent with no action or component; uploadNotifEnd
        // reuses it as the tap action of the finished entry.
        mUploadContentIntent = PendingIntent.getActivity(cnt, 0,notificationIntent, 0);

        mUploadNotification = new Notification(R.drawable.mainicon, cnt.getString(R.string.fb_upload_notif_tick), System.currentTimeMillis());
        // FLAG_ONGOING_EVENT keeps the entry from being swiped away while the upload runs;
        // uploadNotifEnd clears it again.
        mUploadNotification.flags = mUploadNotification.flags | Notification.FLAG_ONGOING_EVENT;
        mUploadNotification.contentView = new RemoteViews(cnt.getPackageName(), R.layout.upload_progress_bar);
        mUploadNotification.contentIntent = mUploadContentIntent;

        // Both bars run from 0 to 100; uploadNotifChange drives progressBar1 with the per-file
        // percent and total_bar with the overall one.
        mUploadNotification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
        mUploadNotification.contentView.setProgressBar(R.id.total_bar, 100, 0, false);

        notificationManager.notify(Upload_NOTIF_ID, mUploadNotification);

    }
    /**
     * percent and totalPercent are expected in 0 to 100 to match the bar maximum, e.g. 45 and 20
     * draw the file bar at 45% and the total bar at 20%; re-notifying under Upload_NOTIF_ID pushes
     * the edited views to the existing entry.
     */
    public void uploadNotifChange(long writed,int percent,int totalFiles,int totalPercent){
        mUploadNotification.contentView.setTextViewText(R.id.textView1, cnt.getString(R.string.fb_upload_notif_text,totalFiles));
        // Aggiorno la percentuale
        mUploadNotification.contentView.setProgressBar(R.id.progressBar1, 100, percent, false);
        mUploadNotification.contentView.setProgressBar(R.id.total_bar, 100, totalPercent, false);
        notificationManager.notify(Upload_NOTIF_ID, mUploadNotification);
    }
    /**
     * Replaces the custom progress view with standard text and makes the entry dismissible.
     */
    public void uploadNotifEnd(String esito) {

        // The title comes from a resource and the body is the caller's esito text; the tap action
        // stays the empty intent made in showNewUpload.
        mUploadNotification.setLatestEventInfo(cnt,cnt.getString(R.string.fb_upload_notif_endtext), esito, mUploadContentIntent);
        mUploadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mUploadNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;

        // Same ID as the progress entry, so the finished entry takes its place.
        notificationManager.notify(Upload_NOTIF_ID, mUploadNotification);

    }

    /**
     * Download state follows the same rule as the upload fields: null until showNewDownload runs.
     */
    private Notification mDownloadNotification;
    private PendingIntent mDownloadContentIntent;
    public void showNewDownload() {

        Intent notificationIntent = new Intent();
        mDownloadContentIntent = PendingIntent.getActivity(cnt, 0,notificationIntent, 0);

        mDownloadNotification = new Notification(R.drawable.mainicon, cnt.getString(R.string.fb_download_notif_tick), System.currentTimeMillis());
        mDownloadNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Reuses the upload progress layout, so download updates address the same view IDs.
        mDownloadNotification.contentView = new RemoteViews(cnt.getPackageName(), R.layout.upload_progress_bar);
        mDownloadNotification.contentIntent = mDownloadContentIntent;

        mDownloadNotification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
        mDownloadNotification.contentView.setProgressBar(R.id.total_bar, 100, 0, false);

        notificationManager.notify(Download_NOTIF_ID, mDownloadNotification);

    }
    /**
     * Only total_bar moves here; progressBar1 stays at the 0 set in showNewDownload.
     */
    public void downloadNotifChange(int numFiles, int percent) {
        mDownloadNotification.contentView.setTextViewText(R.id.textView1, cnt.getString(R.string.fb_download_notif_text,numFiles));
        mDownloadNotification.contentView.setProgressBar(R.id.total_bar, 100, percent, false);
        notificationManager.notify(Download_NOTIF_ID, mDownloadNotification);
    }
    /**
     * An empty error means success; a null error fails the "".equals test and takes the error
     * path. name is the path of the downloaded file, and both result texts come from the upload
     * string resources.
     */
    public void downloadNotifEnd(String name, String error,boolean force) {

        String risposta;

        if("".equals(error)){
            risposta = cnt.getString(R.string.fb_upload_notif_endtextOK);
        }else{
            risposta = cnt.getString(R.string.fb_upload_notif_endtextER,error);
        }

        log.LogI("Finito tutti i downloads");

        if("".equals(error) && !force){

            Intent ni = new Intent();
            ni.setAction(android.content.Intent.ACTION_VIEW); 
            Uri path = Uri.fromFile(new File(name));
            ni.setDataAndType(path, "video/*");
            // Stored back into the field so the finished entry built below uses this intent.
            mDownloadContentIntent = PendingIntent.getActivity(cnt, 0,ni, 0);
        }

        mDownloadNotification.setLatestEventInfo(cnt,cnt.getString(R.string.fb_download_notif_endtext), risposta, mDownloadContentIntent);
        mDownloadNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mDownloadNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;

        // Same ID as the download progress entry, so it is replaced in place.
        notificationManager.notify(Download_NOTIF_ID, mDownloadNotification);

    }

}
