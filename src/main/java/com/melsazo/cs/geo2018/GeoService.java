/*
 * Background service that turns rows from the NOTIFICATIONS table into system notifications and
 * periodically starts a data sync. Each start command cancels both timers and schedules them
 * again. A one-minute timer reads the adapter's notifications, keeps general ones plus those whose
 * CMB_ID is a favourite, posts them and marks them DONE. A sync timer, after seven minutes and
 * then every five, posts a DATA_SYNC task to the main thread when a previous sync exists and the
 * network is up. It returns START_STICKY and broadcasts "RESTARTGEOSERVICE" from onDestroy.
 */
package com.melsazo.cs.geo2018;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class GeoService extends Service {
    public int counter = 0;
    /**
     * Badge count on the notification; it only grows for the life of the service instance.
     */
    private int numMessages = 0;
    private Timer timer;
    private Timer syncTimer;
    private TimerTask timerTask;
    long oldTime = 0;
    private GeoService mGeoService;
    Intent mServiceIntent;
    Context ctx ;
    LoginDatabaseAdapter loginDataBaseAdapter;

    public GeoService(Context applicationContext) {
        super();

    }

    public GeoService() { }

    public Context getCtx() {
        return ctx;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            super.onDestroy();
            super.onStartCommand(intent,flags,startId);
            // startTimer cancels the existing timers first, so repeated start commands do not
            // stack timers.
            startTimer();
        }catch(Exception e){}
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            Intent broadcastIntent = new Intent("RESTARTGEOSERVICE");
            // The broadcast goes out before the timers are cancelled.
            sendBroadcast(broadcastIntent);
            stoptimertask();
        }catch(Exception e){}
    }

    public void startTimer() {
        stoptimertask();
        timer = new Timer();
        initializeTimerTask();
        // First pass after 60000 ms, then every 60000 ms, on the Timer's own background thread,
        // not the main thread.
        timer.schedule(timerTask, 60000, 60000);
    }

    public void initializeTimerTask() {
        // Each call also creates the sync timer. stoptimertask cancels it with the notification
        // timer.
        callSyncTask();
        timerTask = new TimerTask() {
            public void run() {
                GenerateNotifications();
            }
        };
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) { return true; }
        return false;
    }

    private void GenerateNotifications() {

        // A fresh adapter for each pass, closed in the finally block.
        loginDataBaseAdapter=new LoginDatabaseAdapter(getApplicationContext());
        Cursor notifications = null;
        Cursor favourites = null;

        try {
            notifications = loginDataBaseAdapter.getNotifications();
            favourites=loginDataBaseAdapter.getTable("FAVOURITES");

            // The count check guarantees a row for moveToFirst and the do-while; an empty cursor
            // skips the pass.
            if (notifications.getCount() > 0) {
                Intent resultIntent = new Intent(this, WebView.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher_round)
                        .setContentIntent(resultPendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notifications.moveToFirst();

                do {
                    int cid = notifications.getInt(notifications.getColumnIndex("CID"));
                    String rowId = notifications.getString(notifications.getColumnIndex("CMB_ID"));
                    String msg1 = notifications.getString(notifications.getColumnIndex("NT_DESC"));
                    String msg2 = notifications.getString(notifications.getColumnIndex("NT_TEXT1"));
                    String msg3 = notifications.getString(notifications.getColumnIndex("NT_TEXT2"));

                    boolean show_notification = false;

                    String changeType = notifications.getString(notifications.getColumnIndex("CHANGE_TYPE"));
                    // The constant comes first, so a null CHANGE_TYPE counts as non-general
                    // instead of throwing.
                    if ("GENERAL".equals(changeType)) show_notification = true;

                    // non-general notifications are only shown for favourite entries
                    if (!show_notification) {
                        if (favourites.getCount() > 0) {

                            // The favourites cursor is rewound for each notification; on a match
                            // moveToLast makes the next moveToNext false and ends the scan early.
                            favourites.moveToFirst();
                            do {
                                String favouriteId = favourites.getString(favourites.getColumnIndex("CMB_ID"));
                                if (favouriteId.equals(rowId)) {
                                    show_notification = true;
                                    favourites.moveToLast();
                                }
                            } while (favourites.moveToNext());
                        }
                    }

                    if (show_notification) {
                        // Pre-increment: the first notification shown gets badge number 1.
                        mBuilder.setNumber(++numMessages);

                        // Sets a title for the Inbox in expanded layout
                        // Moves events into the expanded layout
                        String NOTIFICATION_TITLE = "GeoIndia 2018 Notification";
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                        String[] events = new String[3];
                        // A null text column leaves its line empty.
                        events[0] = msg1;
                        events[1] = msg2;
                        events[2] = msg3;
                        inboxStyle.setBigContentTitle(NOTIFICATION_TITLE);

                        for (int i = 0; i < events.length; i++) {
                            inboxStyle.addLine(events[i]);
                        }
                        mBuilder.setStyle(inboxStyle);

                        // counter stays 0 here, so each notify uses id 0 and replaces the
                        // notification before it.
                        notificationManager.notify(counter, mBuilder.build());

                        // Only rows that were shown are marked DONE; rows filtered out keep their
                        // status.
                        loginDataBaseAdapter.runQuery("UPDATE NOTIFICATIONS SET NT_STATUS='DONE' WHERE CID=" + cid);
                    }
                } while (notifications.moveToNext());
            }
        }catch (Exception e){

        }finally {
            // Either cursor can still be null if a query threw, so each close is guarded on its own.
            try{notifications.close();}catch (Exception e){}
            try{favourites.close();}catch (Exception e){}
            // Not guarded like the cursors, so a failing close propagates out of the timer task.
            loginDataBaseAdapter.close();
        }
    }

    private void callSyncTask() {
        try
        {
            // The Handler binds to the thread that calls callSyncTask, the main thread when
            // reached through onStartCommand, so the timer thread posts there and AsyncTaskRunner
            // is created and executed on it.
            final Handler handler = new Handler();
            syncTimer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                LoginDatabaseAdapter loginDataBaseAdapter = new LoginDatabaseAdapter(getApplicationContext());
                                // Runs only when LASTSYNCED already has a row, so this timer never
                                // performs the first full sync.
                                if (loginDataBaseAdapter.getCount("LASTSYNCED")>0) {
                                    // Uses the constructor without a callback, so the task's
                                    // result is not delivered anywhere.
                                    if (isNetworkAvailable()) new AsyncTaskRunner(loginDataBaseAdapter, "DATA_SYNC").execute();
                                }
                            } catch (Exception e) {  }
                        }
                    });
                }
            };

            // 7 * 60 * 1000 is 420000 ms, and 5 * 60 * 1000 is 300000 ms.
            syncTimer.schedule(task, 7 * 60 * 1000, 5 * 60 * 1000);  // first run after seven minutes, then every five minutes

        }catch(Exception e){}
    }

    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) { timer.cancel(); timer = null;  }
        if (syncTimer != null) { syncTimer.cancel(); syncTimer = null;  }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

}
