/*
 * Robolectric tests of the LoginDatabaseAdapter schema and its LOGIN helpers. One test checks that
 * a fresh database reaches version 4 with all twelve listed tables. Another checks that a
 * hand-made version-2 file is upgraded: V_SCHEDULE and THEMES are emptied and rebuilt with current
 * columns, while FAVOURITES keeps its row. A third checks that a login row is updated, then
 * deleted. The open database is read from the static LoginDatabaseAdapter.db after an adapter has
 * been built.
 */
package com.melsazo.cs.geo2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<>();
        // Reads table names from sqlite_master, SQLite's own catalog, keeping only type 'table'.
        // The checks then do not depend on any of the adapter's queries.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void newDatabaseHasEveryTable() {
        new LoginDatabaseAdapter(context);
        SQLiteDatabase db = LoginDatabaseAdapter.db;
        assertEquals(4, db.getVersion());
        assertTrue(tables(db).containsAll(Set.of("THEMES", "LASTSYNCED", "V_SCHEDULE", "FILES_TBD", "PERSONS",
                "NOTIFICATIONS", "FAVOURITES", "ORGANIZATIONS", "TICKERS", "APP_VERSION", "IMAGES_TBD", "LOGIN")));
    }

    @Test
    public void version2DatabaseIsUpgraded() {
        // The version-2 file is written under the file name the adapter opens, before any adapter
        // exists, so the adapter's upgrade path runs instead of its create path.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("geo2018_80.db"), null);
        old.execSQL("Create table V_SCHEDULE(CID integer primary key autoincrement, CMB_ID text, EVT_TITLE text)");
        old.execSQL("Insert into V_SCHEDULE(CMB_ID, EVT_TITLE) values ('E1', 'Old')");
        old.execSQL("Create table THEMES(CID integer primary key autoincrement, CMB_ID text, TH_THEME text)");
        old.execSQL("Insert into THEMES(CMB_ID, TH_THEME) values ('T1', 'Old')");
        old.execSQL("Create table FAVOURITES(CID integer primary key autoincrement, CMB_ID text)");
        old.execSQL("Insert into FAVOURITES(CMB_ID) values ('E1')");
        old.setVersion(2);
        old.close();

        LoginDatabaseAdapter adapter = new LoginDatabaseAdapter(context);
        assertTrue(tables(LoginDatabaseAdapter.db).containsAll(Set.of("APP_VERSION", "IMAGES_TBD", "LOGIN", "TICKERS")));
        // The old 'E1' and 'T1' rows are gone after the upgrade, while FAVOURITES still lists
        // 'E1'.
        assertEquals(0, adapter.getCount("V_SCHEDULE"));
        assertEquals(0, adapter.getCount("THEMES"));
        assertEquals("[\"E1\"]", adapter.getList("FAVOURITES"));
        // the recreated table has the current columns
        Cursor c = adapter.getTable("V_SCHEDULE");
        assertTrue(c.getColumnIndex("CH_ORGANIZATION") >= 0);
        c.close();
    }

    @Test
    public void loginEntriesAreUpdatedAndDeleted() throws Exception {
        LoginDatabaseAdapter adapter = new LoginDatabaseAdapter(context);
        adapter.insertJSONRecord("LOGIN", new JSONObject().put("USERNAME", "delegate").put("PASSWORD", "old"));
        adapter.updateEntry("delegate", "new");
        assertEquals("new", adapter.getSingleEntry("LOGIN", "PASSWORD"));
        adapter.open();
        // deleteEntry returns the number of rows removed: 1 here, for the single delegate row.
        assertEquals(1, adapter.deleteEntry("USERNAME", "delegate"));
        assertEquals(0, adapter.getCount("LOGIN"));
    }
}
