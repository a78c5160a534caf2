package com.melsazo.cs.geo2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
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
        Intent started = shadowOf(WebViewTest.launch()).getNextStartedService();
        LoginDatabaseAdapter adapter = new LoginDatabaseAdapter(app);
        adapter.insertJSONRecords("NOTIFICATIONS", new JSONArray().put(notification("E2", "VENUE"))
                .put(notification("N1", "GENERAL")).put(notification("E3", "VENUE")), "FULL");
        adapter.addFavourite("E2");

        ServiceController<GeoService> service = Robolectric.buildService(GeoService.class, started).create().startCommand(0, 1);
        Field task = GeoService.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(service.get())).run();
        service.destroy();

        JSONArray rows = new JSONArray(new LoginDatabaseAdapter(app).getList("NOTIFICATIONS"));
        assertEquals("DONE", rows.getJSONObject(0).getString("NT_STATUS"));
        assertEquals("DONE", rows.getJSONObject(1).getString("NT_STATUS"));
        assertEquals(JSONObject.NULL, rows.getJSONObject(2).get("NT_STATUS"));

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification last = posted.get(0);
        assertEquals(2, last.number);
        assertEquals("About N1", last.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        Intent opens = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(WebView.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void destroyedServiceIsStartedAgain() {
        ServiceController<GeoService> service = Robolectric.buildService(GeoService.class).create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull(restart);
        assertEquals(GeoService.class.getName(), restart.getComponent().getClassName());
    }
}
