/*
 * Runs the sync, file and image jobs against StubServer, which the class-level setup starts once
 * on a copy of the data file. Before each test that copy is reset and a new adapter is built. The
 * run helper starts a task the way the activity does and idles the main looper until the task's
 * listener gets a result. The changeData helper edits a table in the copy, stamping the row with
 * the last sync time, so the next sync's fetch includes it.
 */
package com.melsazo.cs.geo2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The sync, file and image jobs against the server replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Path of the server's working copy, shared by all tests because the server is started once
     * per class.
     */
    private static Path data;
    private final Context context = RuntimeEnvironment.getApplication();
    private LoginDatabaseAdapter adapter;

    @BeforeClass
    public static void startServer() throws Exception {
        data = StubServer.start("stubs/data.json", "sync-test.json");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StubServer.stop();
    }

    @Before
    public void resetData() throws Exception {
        // Overwrites the copy in place rather than restarting the server, since the server rereads
        // the file on each request.
        Files.copy(Paths.get("stubs/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        adapter = new LoginDatabaseAdapter(context);
    }

    /** Runs a task as the activity does, and returns what its listener got. */
    private String run(String task) throws InterruptedException {
        // A one-slot array, so the listener lambda can store the result that this method returns.
        String[] result = new String[1];
        new AsyncTaskRunner(context, adapter, task, (t, r) -> result[0] = r).execute();
        StubServer.runUntil(() -> result[0] != null);
        return result[0];
    }

    /** Changes a row on the server at the time of the last sync, which the next sync asks from. */
    private void changeData(String table, JSONObject row) throws Exception {
        String lastSync = adapter.getSingleEntry("LASTSYNCED", "LASTDATETIME");
        JSONObject all = new JSONObject(new String(Files.readAllBytes(data), "UTF-8"));
        JSONArray rows = all.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            // Removes any row whose CMB_ID matches the new row's. A new row without CMB_ID, like a
            // FLUSHDB entry, compares against null and so removes nothing.
            if (rows.getJSONObject(i).optString("CMB_ID").equals(row.optString("CMB_ID", null))) rows.remove(i);
        }
        // A _CHANGED equal to the last sync time passes the server's at-or-after test for that
        // TIMESTAMP, so only this row counts as changed.
        rows.put(row.put("_CHANGED", lastSync));
        Files.write(data, all.toString().getBytes("UTF-8"));
    }

    private String cid(String table, String cmbId) {
        adapter.open();
        // Returns the CIDs of all rows with this CMB_ID, space-separated; a different CID after a
        // sync shows the row was deleted and inserted again rather than updated.
        Cursor c = LoginDatabaseAdapter.db.rawQuery("SELECT CID FROM " + table + " WHERE CMB_ID=?", new String[]{cmbId});
        StringBuilder cids = new StringBuilder();
        while (c.moveToNext()) cids.append(c.getString(0)).append(' ');
        c.close();
        return cids.toString();
    }

    @Test
    public void dataSync() throws Exception {
        run("DATA_SYNC");
        // The first sync loads everything from the data file: 3 schedule rows, plus 2 rows queued
        // in IMAGES_TBD.
        assertEquals(3, adapter.getCount("V_SCHEDULE"));
        assertEquals(2, adapter.getCount("IMAGES_TBD"));
        String firstSync = adapter.getSingleEntry("LASTSYNCED", "LASTDATETIME");
        // LASTDATETIME is stored in the server's yyyy-MM-dd HH:mm:ss form, so comparing the
        // strings orders the times.
        assertTrue(firstSync.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // NEW: only the changed row comes, and replaces its CMB_ID
        String unchanged = cid("V_SCHEDULE", "E2");
        String changed = cid("V_SCHEDULE", "E1");
        changeData("V_SCHEDULE", new JSONObject().put("CMB_ID", "E1").put("EVT_TITLE", "Keynote, moved"));
        run("DATA_SYNC");
        assertEquals(3, adapter.getCount("V_SCHEDULE"));
        assertEquals(unchanged, cid("V_SCHEDULE", "E2"));
        assertNotEquals(changed, cid("V_SCHEDULE", "E1"));
        assertTrue(adapter.getList("V_SCHEDULE").contains("Keynote, moved"));
        // The comparison uses >= because both syncs can fall within the same second.
        assertTrue(adapter.getSingleEntry("LASTSYNCED", "LASTDATETIME").compareTo(firstSync) >= 0);

        // a flush request empties the synced tables, keeps FAVOURITES and refills in full
        adapter.addFavourite("E2");
        // A local TICKERS row that the flush must remove; afterwards only the data file's 2
        // tickers remain.
        adapter.open().insertJSONRecord("TICKERS", new JSONObject().put("CMB_ID", "LOCAL"));
        // The flush request is stamped with the last sync time, so the next sync's flush fetch
        // returns it.
        changeData("FLUSHDB", new JSONObject().put("FLUSH_ID", "2"));
        run("DATA_SYNC");
        assertEquals(2, adapter.getCount("TICKERS"));
        assertEquals(3, adapter.getCount("V_SCHEDULE"));
        assertEquals("[\"E2\"]", adapter.getList("FAVOURITES"));

        // a reply with statuscode 0 keeps the old rows, even on a FULL sync
        LoginDatabaseAdapter.emptyTable("LASTSYNCED");
        // An unparseable data file makes the server catch the error and reply with statuscode 0.
        Files.write(data, "not json".getBytes("UTF-8"));
        run("DATA_SYNC");
        assertEquals(3, adapter.getCount("V_SCHEDULE"));
        // The failed reply leaves LASTSYNCED empty, so no sync time is recorded for it.
        assertEquals(0, adapter.getCount("LASTSYNCED"));
    }

    @Test
    public void fileSyncDownloadsFilesAndRestartsTheActivity() throws Exception {
        // The first activity instance is kept before setup, so the wait below can tell when
        // FILES_SYNC's "RESTART" has recreated the activity.
        ActivityController<WebView> controller = Robolectric.buildActivity(WebView.class);
        WebView first = controller.get();
        controller.setup();
        StubServer.runUntil(() -> controller.get() != first
                && shadowOf(controller.get().webView).getReloadInvocations() >= 2);

        File files = context.getFilesDir();
        // Each file lands under getFilesDir in its row's DEST_FOLDER, byte for byte as served.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/programme.txt")),
                Files.readAllBytes(new File(files, "docs/programme.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/venue.txt")),
                Files.readAllBytes(new File(files, "assets/venue.txt").toPath()));
        JSONArray rows = new JSONArray(adapter.getList("FILES_TBD"));
        assertEquals(2, rows.length());
        for (int i = 0; i < rows.length(); i++) assertEquals("DOWNLOADED", rows.getJSONObject(i).getString("STATUS"));
    }

    @Test
    public void failedFileIsNotWrittenAndIsTriedAgain() throws Exception {
        adapter.insertJSONRecord("FILES_TBD", new JSONObject().put("BASE_URL", "https://conference.example/app/files")
                .put("FILE_NAME", "programme.txt").put("DEST_FOLDER", "docs").put("STATUS", "NEW")
                .put("RESTART_APP", "TRUE").put("ITYPE", "FILE"));
        // a name outside the files folder fails the download; this row has no restart flag
        adapter.insertJSONRecord("FILES_TBD", new JSONObject().put("BASE_URL", "https://conference.example/app/files/a/b")
                .put("FILE_NAME", "../../programme.txt").put("DEST_FOLDER", "docs").put("STATUS", "NEW")
                .put("ITYPE", "FILE"));
        // The result is "RESTART" because of the first row's RESTART_APP flag, even though the
        // second row fails; the failed row stays NEW, so a later sync tries it again.
        assertEquals("RESTART", run("FILES_SYNC"));
        // files/docs/../../programme.txt resolves to the parent of the files folder, and nothing
        // may be written there.
        assertFalse(new File(context.getFilesDir().getParentFile(), "programme.txt").exists());
        JSONArray rows = new JSONArray(adapter.getList("FILES_TBD"));
        assertEquals("DOWNLOADED", rows.getJSONObject(0).getString("STATUS"));
        assertEquals("NEW", rows.getJSONObject(1).getString("STATUS"));
    }

    @Test
    public void imagesAreDownloadedAndTheirRowsRemoved() throws Exception {
        run("DATA_SYNC");
        // P3 asks for an image called MISSING, which the server does not have, so its download
        // fails; the count of 0 below shows its row is removed anyway.
        adapter.open().insertJSONRecord("IMAGES_TBD", new JSONObject().put("CMB_ID", "P3").put("IMAGE_ID", "MISSING"));
        // Called directly on the test thread rather than through an AsyncTaskRunner.
        adapter.DownloadImages();
        assertTrue(new File(context.getFilesDir(), "P1.png").length() > 0);
        assertTrue(new File(context.getFilesDir(), "P2.png").length() > 0);
        assertFalse(new File(context.getFilesDir(), "MISSING.png").exists());
        assertEquals(0, adapter.getCount("IMAGES_TBD"));
    }
}
