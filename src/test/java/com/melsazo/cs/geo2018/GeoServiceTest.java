/*
 * Robolectric tests of GeoService. One test seeds NOTIFICATIONS and runs the private timerTask
 * once through reflection. It then checks which rows are marked DONE and the single notification
 * that is posted. The other starts the service twice and destroys it, checking through reflection
 * that each pair of timers is cancelled and that the service is started again after destroy.
 */
package com.melsazo.cs.geo2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GeoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject notification(String cmbId, String type) throws Exception {
        return new JSONObject().put("CMB_ID", cmbId).put("CHANGE_TYPE", type)
                .put("NT_DESC", "About " + cmbId).put("NT_TEXT1", "First line").put("NT_TEXT2", "Second line");
    }

    @Test
    public void notificationsForGeneralRowsAndFavourites() throws Exception {
        // launch takes the activity through both syncs; the GeoService intent that the activity
        // sent is reused to build the service here.
        Intent started = shadowOf(WebViewTest.launch()).getNextStartedService();
        LoginDatabaseAdapter adapter = new LoginDatabaseAdapter(app);
        // a row without a change type or a text line is no reason to skip the rows after it
        JSONObject general = notification("N1", "GENERAL");
        general.remove("NT_TEXT2");
        // The assertions below read rows back at indexes 0, 1 and 2 in this insertion order: E2
        // with VENUE, E3 with no change type, then N1 with GENERAL and no NT_TEXT2.
        adapter.insertJSONRecords("NOTIFICATIONS", new JSONArray().put(notification("E2", "VENUE"))
                .put(notification("E3", null)).put(general), "FULL");
        // E2 is starred, so its VENUE row is marked DONE. The E3 row, with no change type, keeps a
        // null NT_STATUS, and the N1 row after it is still handled.
        adapter.addFavourite("E2");

        ServiceController<GeoService> service = Robolectric.buildService(GeoService.class, started).create().startCommand(0, 1);
        Field task = GeoService.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(service.get())).run();
        service.destroy();

        JSONArray rows = new JSONArray(new LoginDatabaseAdapter(app).getList("NOTIFICATIONS"));
        assertEquals("DONE", rows.getJSONObject(0).getString("NT_STATUS"));
        assertEquals(JSONObject.NULL, rows.getJSONObject(1).get("NT_STATUS"));
        assertEquals("DONE", rows.getJSONObject(2).getString("NT_STATUS"));

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Both DONE rows go into one posted notification: its number is 2, and its first text line
        // is N1's NT_DESC, "About N1".
        assertEquals(1, posted.size());
        Notification last = posted.get(0);
        assertEquals(2, last.number);
        assertEquals("About N1", last.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        Intent opens = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(WebView.class.getName(), opens.getComponent().getClassName());
    }

    /** The notification and sync timers that the service holds now. */
    private static Timer[] timers(GeoService service) throws Exception {
        // Reads the private timer and syncTimer fields into slots 0 and 1 as they are at the
        // moment of the call, so a later read after a restart sees the new timers.
        Timer[] timers = new Timer[2];
        String[] names = {"timer", "syncTimer"};
        for (int i = 0; i < names.length; i++) {
            Field field = GeoService.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            timers[i] = (Timer) field.get(service);
        }
        return timers;
    }

    private static void assertCancelled(Timer[] timers) {
        for (Timer timer : timers) {
            try {
                // Timer.schedule throws IllegalStateException once a timer has been cancelled, so
                // a schedule that goes through means the timer is still live.
                timer.schedule(new TimerTask() { public void run() { } }, 60000);
                fail("timer still runs");
            } catch (IllegalStateException cancelled) { }
        }
    }

    @Test
    public void timersStopWithTheServiceWhichIsStartedAgain() throws Exception {
        ServiceController<GeoService> service = Robolectric.buildService(GeoService.class).create().startCommand(0, 1);
        Timer[] first = timers(service.get());
        // a second start replaces both timers
        service.startCommand(0, 2);
        assertCancelled(first);
        Timer[] second = timers(service.get());
        // Drops the started-service intents recorded so far, so the next one found is the start
        // that follows destroy.
        shadowOf(app).clearStartedServices();
        service.destroy();
        assertCancelled(second);
        // The restart only shows as a started service after the main looper has run its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull(restart);
        assertEquals(GeoService.class.getName(), restart.getComponent().getClassName());
    }
}
