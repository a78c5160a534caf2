/*
 * Stores event data (schedule, people, organizations, notifications, favourites, themes) in an
 * SQLite database and hands it to the app and, through the @JavascriptInterface methods, to page
 * scripts as JSON strings. Incoming JSON records are written into a named table column by key, and
 * pending rows in FILES_TBD and IMAGES_TBD drive downloads into app storage. Every method shares
 * the static db handle; many close it after use and others reopen it when it is closed, so methods
 * that never reopen it (insertJSONRecord, deleteEntry, updateEntry) need open() first. Failures
 * mostly come back as result strings such as NOT-OK or ERROR, not exceptions.
 */
package com.melsazo.cs.geo2018;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDatabaseAdapter {
    static final String DATABASE_NAME = "geo2018_80.db";
    static final int DATABASE_VERSION = 4;
    public static final int NAME_COLUMN = 1;

    /**
     * Success string returned by both JSON insert methods.
     */
    String ok = "OK";
    static final String DATABASE_CREATE_APP_VERSION = "Create table APP_VERSION(" +
            "VERSIONCODE text);";

    /**
     * Download queue read by DownloadFiles: BASE_URL and FILE_NAME form the URL, DEST_FOLDER is
     * relative to the app files directory, STATUS becomes DOWNLOADED on success, and RESTART_APP
     * set to TRUE makes DownloadFiles report that a restart is wanted.
     */
    static final String DATABASE_CREATE_FILES_TBD = "Create table FILES_TBD( " +
            "CID integer primary key autoincrement, " +
            "CMB_ID text, " +
            "BASE_URL  text," +
            "FILE_NAME text, " +
            "DEST_FOLDER text, " +
            "STATUS text, " +
            "RESTART_APP text, " +
            "ITYPE text); ";

    static final String DATABASE_CREATE_ORGANIZATIONS = "Create table ORGANIZATIONS(" +
            "CID integer primary key autoincrement, " +
            "CMB_ID text, " +
            "OS_NAME text, " +
            "OS_CONTACT_NAME text, " +
            "OS_CONTACT_NO text," +
            "OS_TYPE text, " +
            "OS_SUBTYPE text, " +
            "OS_QUANTUM text, " +
            "OS_DESC  text);";

    static final String DATABASE_CREATE_PERSONS = "Create table PERSONS(" +
            "CID integer primary key autoincrement, " +
            "CMB_ID text," +
            "PD_PTYPE text, " +
            "PD_NAME text," +
            "PD_PHONE1 text, " +
            "PD_PHONE2 text, " +
            "PD_IMAGE text, " +
            "PD_EMAIL text," +
            "PD_WORKPROFILE text, " +
            "PD_DEPARTMENT text," +
            "PD_ORGANIZATION text," +
            "PD_COUNTRY text, " +
            "PD_BIO text, " +
            "PD_REMARKS1 text," +
            "PD_REMARKS2 text," +
            "PD_ADDRESS1 text," +
            "PD_ADDRESS2 text," +
            "PD_ADDRESS3 text" +
            ");";


    static final String DATABASE_CREATE_TICKERS = "Create table TICKERS(" +
            "CID integer primary key autoincrement, " +
            "CMB_ID text, " +
            "TK_DESC text, " +
            "TK_STATUS text" +
            ");";


    /**
     * Holds one row per favourited item; with no unique constraint, the same CMB_ID can be stored
     * more than once.
     */
    static final String DATABASE_CREATE_FAVOURITES = "Create table FAVOURITES(" +
            "CID integer primary key autoincrement, " +
            "CMB_ID text" +
            ");";

    static final String DATABASE_CREATE_NOTIFICATIONS = "Create table NOTIFICATIONS(" +
            "CID integer primary key autoincrement, " +
            "CMB_ID text, " +
            "NT_TEXT1 text, " +
            "NT_TEXT2 text, " +
            "NT_DESC text, " +
            "NT_STATUS text, " +
            "NT_INSERT_ON text, " +
            "CHANGE_TYPE text" +
            ");";


    /**
     * Flattened schedule rows; getList hides rows whose EVT_STATUS is WITHDRAWN.
     */
    static final String DATABASE_CREATE_SCHEDULE = "Create table V_SCHEDULE(" +
            " CID integer primary key autoincrement," +
            " CMB_ID text," +
            "EVT_ID text," +
            "EVT_TYPE text," +
            "EVT_PAPER_ID text," +
            "EVT_TITLE text," +
            "EVT_BRIEF text," +
            "EVT_COAUTHORS text," +
            "EVT_DOC_NAME text," +
            "EVT_DOC_PATH text," +
            "EVT_COCHAIRS text," +
            "EVT_STATUS text," +
            "EVT_STATUS_TIME text," +
            "EVT_PAPER_EVENT_PAPERID text, " +
            "SLOT_ID text," +
            "SLOT_CATEGORY_CODE text," +
            "SLOT_DATE text," +
            "SLOT_DAY text," +
            "SLOT_VENUE1 text," +
            "SLOT_VENUE2 text," +
            "SLOT_VENUE3 text," +
            "SLOT_START text," +
            "SLOT_END text," +
            "TH_ID text," +
            "TH_THEME text," +
            "AU_ID text," +
            "AU_NAME text," +
            "AU_WORKPROFILE text," +
            "AU_ORGANIZATION text," +
            "SP_ID text," +
            "SP_NAME text," +
            "SP_WORKPROFILE text," +
            "SP_ORGANIZATION text," +
            "CH_ID text," +
            "CH_NAME text," +
            "CH_WORKPROFILE text," +
            "CH_ORGANIZATION text " +
            "); ";

    static final String DATABASE_CREATE_THEMES = "Create table THEMES( " +
            "CID integer primary key autoincrement, " +
            "CMB_ID text,  " +
            "TH_THEME  text); ";


    static final String DATABASE_CREATE_LASTSYNCED_DATETIME = "Create table LASTSYNCED( " +
            "LASTDATETIME  text); ";


    // Variable to hold the database instance
    public static SQLiteDatabase db;
    // Database open/upgrade helper
    private static DataBaseHelper dbHelper;
    public static String getPassword = "";
    public static String getUsernames = "";

    private final Context context;

    /**
     * Each construction replaces the static helper and db, so every instance ends up working
     * through the handle opened last.
     */
    public LoginDatabaseAdapter(Context _context) {
        context = _context;
        dbHelper = new DataBaseHelper(context, DATABASE_NAME, null,  DATABASE_VERSION);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Reopens the shared handle only if an earlier call closed it; the same instance is returned
     * so calls can be chained.
     */
    public LoginDatabaseAdapter open() throws SQLException
    {
        if(!db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close()
    {
        db.close();
    }

    public SQLiteDatabase getDatabaseInstance()
    {
        return db;
    }


    /**
     * Takes each key of the object as a column name and the value's string form as its content. A
     * value that reads as "null" (including JSON null) is skipped so the column keeps its default.
     * An empty object makes names() return null, which throws and gives NOT-OK.
     */
    public String insertJSONRecord(String tablename, JSONObject json) {
        try {

            ContentValues values = new ContentValues();
            String key = "";
            for (int e = 0; e < json.names().length(); e++) {
                key = json.names().getString(e);
                String v = json.getString(json.names().getString(e));
                if (!v.equals("null")) {
                    values.put(key, v);
                }
            }
            // Runs on the shared handle with no open check, so a handle closed by an earlier call
            // ends up in the catch and NOT-OK.
            db.insert(tablename, null, values);
        }
        catch(Exception ex)
        {
            System.out.println("Exceptions " + ex);
            return "NOT-OK";
        }
        return ok;
    }

    /**
     * Inserts every object in the array, building values the same way insertJSONRecord does. When
     * deleteRecord is "NEW", rows with the same CMB_ID are deleted first, so a record sent again
     * replaces the old one instead of duplicating it. A failed delete or insert for one row is
     * only printed and the loop goes on; only an error while reading the array returns NOT-OK. The
     * handle is closed in every case.
     */
    public String insertJSONRecords(String tablename, JSONArray jsonArray, String deleteRecord) {
        int i=0;

        SQLiteDatabase db_insert = dbHelper.getWritableDatabase();

        try {

            for (i=0; i<jsonArray.length(); i++)
            {
                JSONObject json = jsonArray.getJSONObject(i);
                ContentValues values = new ContentValues();
                String key = "";
                for (int e = 0; e < json.names().length(); e++) {
                    key = json.names().getString(e);
                    String v = json.getString(json.names().getString(e));
                    if (!v.equals("null")) {
                        values.put(key, v);
                    }
                }
            // Exact, case-sensitive match; any other value, e.g. "UPDATE", only appends rows.
            if (deleteRecord.equals("NEW")) {
                try {
                    if(!db_insert.isOpen()) {
                        db_insert = dbHelper.getWritableDatabase();
                    }
                    db_insert.delete(tablename, "CMB_ID = ?", new String[]{values.getAsString("CMB_ID")});
                }
                    catch(Exception ex)
                {
                    System.out.println("Exceptions " + ex);
                }
            }

                try {
                    if(!db_insert.isOpen()) {
                        db_insert = dbHelper.getWritableDatabase();
                    }
                    db_insert.insert(tablename, null, values);
                }
                    catch(Exception ex)
                {
                    System.out.println("Exceptions " + ex);
                }

            }
        }
        catch(Exception ex)
        {
            System.out.println("Exceptions " + ex);
            return "NOT-OK";
        }
        finally {
            db_insert.close();
        }
        return ok;
    }



    /**
     * Deletes rows from LOGIN where the given column equals key_value and shows the count in a
     * toast; key is put into the SQL as a column name, not bound as an argument.
     */
    public  int deleteEntry(String key, String key_value)
    {
        String where = key+"=?";
        int numberOFEntriesDeleted= db.delete("LOGIN", where, new String[]{key_value}) ;
        Toast.makeText(context, "Number fo Entry Deleted Successfully : "+numberOFEntriesDeleted, Toast.LENGTH_LONG).show();
        return numberOFEntriesDeleted;
    }

    /**
     * Reopens the shared handle if needed, removes every row, then closes it; the 1 is returned
     * whatever the number of rows removed.
     */
    public static int emptyTable(String table) {
        if(!db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.execSQL("delete from "+ table );
        db.close();
        return 1;
    }

    /**
     * Runs any single SQL statement that returns no rows and closes the handle afterwards; the
     * return value is always 1.
     */
    public int runQuery(String queryStatement) {
        if(!db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.execSQL(queryStatement);
        db.close();
        return 1;
    }


    /**
     * Returns the given column of the first row the query yields, or "NOT EXIST" when the table
     * has no rows. The finally block closes the cursor and handle on that early return as well.
     */
    public String getSingleEntry(String tablename,  String columnName) {
        db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tablename, new String[]{columnName}, null, null, null, null, null);
        String value = "";
        try {
            if (cursor.getCount() < 1)
            {
                return "NOT EXIST";
            }
            cursor.moveToFirst();
            value = cursor.getString(cursor.getColumnIndex(columnName));
        }
        finally {
            cursor.close();
            db.close();
        }
        return value;
    }

    /**
     * Counts rows by fetching every row of the table, then closes the cursor and the handle.
     */
    public int getCount(String tablename) {
        int result = 0;
        db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(tablename, null, null, null, null, null, null);
            result = cursor.getCount();
        cursor.close();
        db.close();
        return result;
    }

    /**
     * The cursor is handed back open and the handle stays open; the caller must close the cursor.
     */
    public Cursor getTable(String tablename ) {
        db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tablename, null, null, null, null, null, null);
        return cursor;
    }

    /**
     * Exposed to page scripts. Returns the table's rows as a JSON array string, or "[]" if the
     * query or conversion throws.
     */
    @JavascriptInterface
    public String getList(String tablename) {
        db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String filterClause ="";
        // length() is non-null for any non-null value, so this keeps rows that have a status other
        // than WITHDRAWN plus rows with no status at all.
        if (tablename.equals("V_SCHEDULE"))
            filterClause = " WHERE (length(EVT_STATUS) >= 0 AND EVT_STATUS <> 'WITHDRAWN') OR EVT_STATUS is null ";
        String jsonList = "[]";

        try {
            cursor = db.rawQuery("SELECT * FROM "+ tablename +" " +  filterClause, null, null);
            // makeJSON closes the cursor itself, so the close on the next line finds it already
            // closed.
            jsonList = makeJSON(cursor, tablename).toString();
            cursor.close();
            db.close();
        }
            catch(Exception ex)
        {
        }
        return jsonList;
    }


    /**
     * Selects notifications not yet marked DONE, including those with a NULL status, which a plain
     * <> test would drop. Returns null if opening or querying fails; the caller owns and must
     * close the cursor.
     */
    public Cursor getNotifications() {
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.query("NOTIFICATIONS", null, "NT_STATUS <> 'DONE' OR NT_STATUS IS NULL", null, null, null, null);
        }
            catch(Exception ex)
        {
        }
        return cursor;
    }
    // Converts the cursor rows into a JSONArray; FAVOURITES yields a plain list of CMB_IDs
    public JSONArray makeJSON(Cursor cursor, String tablename) {
        // An empty cursor yields an empty array.
        JSONArray json = new JSONArray();

        try {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                // The do-while pairs with moveToFirst above so the first row is handled before
                // moveToNext advances.
                do {

                    JSONObject obj = new JSONObject();
                    if (tablename.equals("FAVOURITES")) {
                        json.put(cursor.getString(cursor.getColumnIndex("CMB_ID")));
                    } else {

                        String columnName = "";
                        for (int e = 0; e < cursor.getColumnCount(); e++) {
                            columnName = cursor.getColumnName(e);
                            try {
                                // Each column keeps its SQLite storage type: NULL becomes
                                // JSONObject.NULL, integers and floats stay numeric, and blobs
                                // become Base64 text. A JSONException skips only that column.
                                switch (cursor.getType(e)) {
                                    case Cursor.FIELD_TYPE_NULL:
                                        obj.put(columnName, JSONObject.NULL);
                                        break;
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        obj.put(columnName, cursor.getInt(e));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        obj.put(columnName, cursor.getDouble(e));
                                        break;
                                    case Cursor.FIELD_TYPE_STRING:
                                        obj.put(columnName, cursor.getString(e));
                                        break;
                                    case Cursor.FIELD_TYPE_BLOB:
                                        obj.put(columnName, Base64.encodeToString(cursor.getBlob(e), Base64.DEFAULT));
                                        break;
                                }
                            } catch (JSONException j) {
                                j.printStackTrace();
                            }
                        }

                        json.put(obj);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed here, so callers must not use it after this call.
            cursor.close();
        }

        return json;
    }

    /**
     * Exposed to page scripts. Adds eventID with a bound argument and returns OK, or ERROR if it
     * throws; adding the same ID twice stores two rows.
     */
    @JavascriptInterface
    public String addFavourite(String eventID) {
        try {
        if(!db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        db.execSQL("Insert into FAVOURITES (CMB_ID) values(?)", new Object[]{eventID});
        db.close();
        }
        catch (Exception ex)
        {
            return "ERROR";
        }
        finally {
            db.close();
        }

        return  "OK";

    }

    /**
     * Exposed to page scripts. Deletes every FAVOURITES row with this CMB_ID, so duplicates added
     * by addFavourite all go at once.
     */
    @JavascriptInterface
    public String removeFavourite(String eventID) {
        try {
            if (!db.isOpen()) {
                db = dbHelper.getWritableDatabase();
            }
            db.delete("FAVOURITES", "CMB_ID=?", new String[]{eventID});
            db.close();
        } catch (Exception ex) {
            return "ERROR";
        } finally {
            db.close();
        }
        return "OK";

    }


    /**
     * Sets PASSWORD on the LOGIN row whose USERNAME matches. It uses the shared handle without
     * reopening it.
     */
    public void updateEntry(String userName, String password) {
        // Define the updated row content.
        ContentValues updatedValues = new ContentValues();
        // Assign values for each row.
        updatedValues.put("USERNAME", userName);
        updatedValues.put("PASSWORD", password);

        String where = "USERNAME = ?";

        db.update("LOGIN", updatedValues, where, new String[]{userName});
    }

    // Downloads <IMAGE_ID>.png for every row listed in IMAGES_TBD
    public void DownloadImages() {
        // Reopens if needed and leaves the handle open when done.
        if(!db.isOpen()) {
            db = dbHelper.getWritableDatabase();
        }
        Cursor cursor = db.query("IMAGES_TBD", null, null, null, null, null, null);
        try {
            String imageID = "";
            String imageName = "";
            String serverurl = "";
            while (cursor.moveToNext()) {
                imageID = cursor.getString(cursor.getColumnIndex("IMAGE_ID"));
                imageName = imageID + ".png";
                serverurl = "https://conference-images.example/app/images/" + imageName;
                    try {
                        DownloadImage download = new DownloadImage();
                        try {
                            // Errors thrown here are ignored, and the row is still deleted below,
                            // so each listed image is tried only once.
                            download.setContext(context, serverurl, imageName);
                        } catch (Exception ex) {
                        }
                        if (!db.isOpen()) {
                            db = dbHelper.getWritableDatabase();
                        }
                        db.delete("IMAGES_TBD", "IMAGE_ID=?", new String[]{imageID});
                    }
                    catch(Exception ex)
                    {
                    }
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Downloads every FILES_TBD row of type FILE not yet marked DOWNLOADED and returns "TRUE" if
     * any of those rows asks for an app restart, whether or not its download worked. Rows whose
     * STATUS is NULL fail the <> test and are not selected. Rows that fail to download keep their
     * status and are tried again on the next call.
     */
    public String DownloadFiles() {
        int i = 0;
        int j = 0;
        String fileURL = "";
        String fileName = "";
        String destinationFolder = "";
        String cid = "";
        String restartApplication = "FALSE";
        String updateStatements[] = {};
        db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query("FILES_TBD", null,  "STATUS <> 'DOWNLOADED' AND ITYPE='FILE'", null, null, null, null);

        try {

            if (cursor.getCount()>0) {
                // One slot per pending row; only successful downloads fill a slot. For example,
                // with 3 rows of which 2 succeed, slots 0 and 1 hold statements and slot 2 stays
                // null and is skipped later.
                updateStatements = new String[cursor.getCount()];

                cursor.moveToFirst();
                do {
                    cid = cursor.getString(cursor.getColumnIndex("CID"));
                    fileName = cursor.getString(cursor.getColumnIndex("FILE_NAME"));
                    fileURL = cursor.getString(cursor.getColumnIndex("BASE_URL"));
                    destinationFolder = cursor.getString(cursor.getColumnIndex("DEST_FOLDER"));
                    if ("TRUE".equals(cursor.getString(cursor.getColumnIndex("RESTART_APP")))) {
                        restartApplication = "TRUE";
                    }

                    fileURL = fileURL +"/"+ fileName;

                    try {

                        if (DownloadFromUrl(fileURL, fileName, destinationFolder)) {
                            // CID comes from the table's own integer key and is appended directly
                            // into the statement.
                            updateStatements[j] = "Update FILES_TBD set STATUS = 'DOWNLOADED' where CID=" + cid;
                            j++;
                        }

                    } catch (Exception ex) {
                    }

                } while (cursor.moveToNext());
            }
        }
        finally {
            // Status updates run only after the read cursor and handle are closed, on a fresh
            // writable handle; a failed update is ignored.
            cursor.close();
            db.close();
            SQLiteDatabase db_update = dbHelper.getWritableDatabase();
            for (i=0; i<updateStatements.length; i++) {
                if (updateStatements[i] != null && updateStatements[i].length()>0) {
                    try {
                        db_update.execSQL(updateStatements[i]);
                    } catch (Exception ex) {
                    }
                }
            }
            db_update.close();
        }
        return restartApplication;
    }

    /**
     * Saves the URL's content as folderName/fileName under the app's internal files directory and
     * returns true on success. It returns false when the path would land outside that directory or
     * on any IOException; other exceptions propagate to the caller.
     */
    public boolean DownloadFromUrl(String fileURL, String fileName, String folderName) {
        try {
            String filesPath = context.getFilesDir().toString();
            File directory=new File(filesPath +"/" + folderName );
            //file path
            File file = new File(directory, fileName);
            // Rejects names that climb out of the files directory; for example, folderName "../x"
            // resolves to a canonical path outside it, so nothing is fetched and false is
            // returned.
            if (!isWithinFolder(new File(filesPath), file)) {
                return false;
            }
            if (!directory.exists())  {
                directory.mkdirs();
            }

            URL url = new URL(fileURL);
            //create the new connection
            InputStream inputStream = url.openConnection().getInputStream();

            // the whole response is buffered in memory before it is written to the file
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // The whole body is read into memory one byte at a time before the file is opened, so
            // a failed read leaves no partial file behind.
            ByteArrayOutputStream outStream = new ByteArrayOutputStream(5000);

            int b = 0;

            while (true) {
                b = bufferedInputStream.read();
                if (b == -1) {
                    break;
                } else {
                    outStream.write(b);
                }
            }
            bufferedInputStream.close();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(outStream.toByteArray());
            fos.flush();
            fos.close();

        //catch some possible errors...
        } catch (final IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Compares canonical paths, with symlinks and ".." resolved. The trailing separator stops a
     * sibling such as ".../files2" from passing as inside ".../files".
     */
    private static boolean isWithinFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

}
