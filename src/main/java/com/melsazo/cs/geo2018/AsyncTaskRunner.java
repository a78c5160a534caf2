/*
 * Runs one of two background jobs chosen by the task string and hands a result string to a
 * completion callback on the main thread. For "DATA_SYNC" it first asks the server whether local
 * tables must be flushed. It then fetches either every table or only rows changed since the stored
 * last-sync time, inserts them through the database adapter, and stores the server's datetime in
 * LASTSYNCED. For "FILES_SYNC" it calls the adapter's file download and returns "RESTART" when
 * that reports "TRUE". Exceptions are caught at each level, so a failed job yields an empty
 * result.
 */
package com.melsazo.cs.geo2018;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskRunner extends AsyncTask<String, String, String> {

    LoginDatabaseAdapter loginDataBaseAdapter;
    private JSONObject resp;
    String task;
    public Context context;
    /**
     * Set only by the four-argument constructor; with the two-argument one it stays null, and the
     * call in onPostExecute throws into its empty catch.
     */
    private OnAsyncTaskCompleted taskCompleted;

    public AsyncTaskRunner(LoginDatabaseAdapter loginDataBaseAdapter, String task) {
        this.loginDataBaseAdapter = loginDataBaseAdapter;
        this.task = task;
    }

    public AsyncTaskRunner(Context context, LoginDatabaseAdapter loginDataBaseAdapter, String task, OnAsyncTaskCompleted taskCompleted){
        this.loginDataBaseAdapter = loginDataBaseAdapter;
        this.context = context;
        this.task = task;
        this.taskCompleted  = taskCompleted;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected void onPostExecute(String result) {
        try {
            // Runs on the main thread after doInBackground and passes back the task name, so one
            // listener can tell jobs apart.
            taskCompleted.onTaskCompleted(task, result);
        }catch(Exception err)
        { }
    }

    @Override
    protected void onProgressUpdate(String... text) {}

    @Override
    protected String doInBackground(String... params) {
        try {
            // The two checks depend only on task; any other task string falls through to the empty
            // result.
            if (task.equals("DATA_SYNC")) SyncData("DATA_SYNC");
        } catch (Exception e) {
        }

        try {
            if (task.equals("FILES_SYNC")){
                // "RESTART" is the only non-empty result; any other return value or a thrown
                // exception gives "".
                if (loginDataBaseAdapter.DownloadFiles().equals("TRUE")) return "RESTART";
            }
        } catch (Exception e) {
        }
        return "";
    }

    private void _downloadFiles(){
    }

    private void _downloadImages(){
        Cursor f = loginDataBaseAdapter.getTable("IMAGES_TBD");
        try
        {
            f.moveToFirst();
            while (f.moveToNext()) {
                String fname = f.getString(f.getColumnIndex("IMAGE_ID")) + ".png";
                String fileUrl = "https://conference.example/app/images/" + fname;
                try {
                    DownloadImage di = new DownloadImage();
                    di.setContext(context, fileUrl, fname);
                } catch (Exception e) {
                }
            }
        }finally {
            f.close();
        }

    }

    private void SyncData(String task) {

        try {
            HttpRequest httpReq;
            String dateTime = "";
            // Every DATA_SYNC path replaces this request before it is sent.
            httpReq = new HttpRequest("https://conference.example/app/db/fetch_all_tabs.php");

            if (task.equals("DATA_SYNC")){  /*  check for FLUSHDB    */
                String flushdb_mode = "DATA_SYNC_FLUSHDB_NEW";
                // An empty LASTSYNCED means no earlier sync, so the flush check asks without a
                // timestamp; otherwise the stored time is sent with each space replaced by %20.
                if (loginDataBaseAdapter.getCount("LASTSYNCED")==0) flushdb_mode = "DATA_SYNC_FLUSHDB_FULL";
                if (flushdb_mode.equals("DATA_SYNC_FLUSHDB_NEW")) {
                    String tstamp = loginDataBaseAdapter.getSingleEntry("LASTSYNCED", "LASTDATETIME").replace(" ", "%20");
                    httpReq = new HttpRequest("https://conference.example/app/db/fetch_flushdb.php?TIMESTAMP="+tstamp);
                }
                if (flushdb_mode.equals("DATA_SYNC_FLUSHDB_FULL")) httpReq = new HttpRequest("https://conference.example/app/db/fetch_flushdb.php");

                resp = httpReq.sendAndReadJSON();

                if (resp.getInt("statuscode") == 1) {
                    JSONObject jsonObj = resp.getJSONObject("data");
                    JSONArray ja = jsonObj.getJSONArray("FLUSHDB");
                    // Any entry in FLUSHDB, whatever its content, clears the synced tables,
                    // including LASTSYNCED.
                    if (ja.length() > 0)  emptyDB();
                }
            }   //  check for FLUSHDB


            /*     DATABASE SYNC      */
            String mode = "FULL";

            if (task.equals("DATA_SYNC")) {
                // Counted after the flush check, so if emptyDB just cleared LASTSYNCED the count
                // is 0 and this phase stays FULL.
                if (loginDataBaseAdapter.getCount("LASTSYNCED")>0) mode = "NEW";  //check if LAST SYNCED table is empty
                if (mode.equals("FULL")) httpReq = new HttpRequest("https://conference.example/app/db/fetch_all_tabs.php");
                if (mode.equals("NEW")) {
                    String tstamp = loginDataBaseAdapter.getSingleEntry("LASTSYNCED", "LASTDATETIME").replace(" ", "%20");
                    httpReq = new HttpRequest("https://conference.example/app/db/fetch_all_tabs.php?TIMESTAMP="+tstamp);
                }

                resp = httpReq.sendAndReadJSON();
                // The server's time, not the device's, becomes the TIMESTAMP of the next
                // incremental request.
                dateTime = resp.getString("datetime");
                if (resp.getInt("statuscode") == 1) {
                    // A full fetch clears the tables first, so it replaces rows instead of
                    // appending to them.
                    if (mode.equals("FULL")) emptyDB();
                    JSONObject jsonObj = resp.getJSONObject("data");
                    // Each key under data is a table name, and its array is inserted with the same
                    // mode string.
                    for (int j = 0; j < jsonObj.names().length(); j++) {
                        String tableName = jsonObj.names().getString(j);
                        JSONArray ja = jsonObj.getJSONArray(jsonObj.names().getString(j));
                        loginDataBaseAdapter.insertJSONRecords(tableName, ja,mode);
                    }

                    // quotes are doubled so the server value stays inside the SQL literal
                    if (loginDataBaseAdapter.getCount("LASTSYNCED") == 0) {
                        // LASTSYNCED keeps one row: it is inserted when the table is empty, and
                        // after that it is updated in place with no WHERE clause.
                        loginDataBaseAdapter.runQuery("Insert into LASTSYNCED(LASTDATETIME) values ('" + dateTime.replace("'", "''") + "')");
                    } else {
                        loginDataBaseAdapter.runQuery("Update LASTSYNCED set LASTDATETIME='" + dateTime.replace("'", "''") + "'");
                    }
                }   //   SYNC DATABASE
            }
        }catch (Exception e) { }
    }

    /**
     * Each table is emptied in its own try, so one failure does not stop the rest; FAVOURITES,
     * APP_VERSION, IMAGES_TBD and LOGIN are not in the list and keep their rows.
     */
    private void emptyDB()
    {
        try          { loginDataBaseAdapter.emptyTable("THEMES");    }catch (Exception e){};
        try          { loginDataBaseAdapter.emptyTable("LASTSYNCED");    }catch (Exception e){};
        try          { loginDataBaseAdapter.emptyTable("V_SCHEDULE"); }catch (Exception e){};
        try          { loginDataBaseAdapter.emptyTable("PERSONS");    }catch (Exception e){};
        try          { loginDataBaseAdapter.emptyTable("FILES_TBD");    }catch (Exception e){};
        try          { loginDataBaseAdapter.emptyTable("NOTIFICATIONS");    }catch (Exception e){};
        try          { loginDataBaseAdapter.emptyTable("ORGANIZATIONS");    }catch (Exception e){};
        try          { loginDataBaseAdapter.emptyTable("TICKERS");    }catch (Exception e){};
    }
}
