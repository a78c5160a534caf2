/*
 * Creates and migrates the app's SQLite schema through the SQLiteOpenHelper lifecycle. onCreate
 * issues one CREATE TABLE per table, each in its own try, so a table that already exists or fails
 * to create does not block the others and the method can run again. onUpgrade drops and clears the
 * older tables when coming from versions 1 and 2, adds APP_VERSION by falling through to case 3,
 * and then calls onCreate to rebuild whatever is missing.
 */
package com.melsazo.cs.geo2018;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {

    public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Relies on fall-through: from version 1 or 2 the drop step and the APP_VERSION step both
        // run, from 3 only APP_VERSION, and any other old version goes straight to onCreate.
        switch (oldVersion) {
            case 1:
            case 2:
                try {
                    dropTables(db);
                    clearDB(db);
                }catch (Exception e){}
                // falls through to case 3
            case 3 :
                // Caught on its own, so an existing APP_VERSION table does not stop the onCreate
                // call below.
                try {db.execSQL("Create table APP_VERSION(VERSIONCODE text);");}catch (Exception e){};    //  add app version table
                //  DO NOT put a break statement here.
        }
        try {
            // Runs after every upgrade path to recreate the dropped tables; for a table that still
            // exists its CREATE fails and is skipped.
            onCreate(db);
        }catch (Exception e){}
    }

    /**
     * Called when the database file is first created and again from onUpgrade; no statement uses
     * IF NOT EXISTS, so reruns rely on the catch around each one.
     */
    @Override
    public void onCreate(SQLiteDatabase sdb) {
        try {
            // Most tables pair a local autoincrement CID with a text CMB_ID; the notification code
            // matches favourites to notifications by CMB_ID.
            sdb.execSQL("Create table THEMES( CID integer primary key autoincrement, CMB_ID text,  TH_THEME  text); ");
        } catch (Exception e) {
        }
        try {
            sdb.execSQL("Create table LASTSYNCED( LASTDATETIME  text); ");
        } catch (Exception e) {
        }
        try {
            sdb.execSQL("Create table V_SCHEDULE( CID integer primary key autoincrement, CMB_ID text,EVT_ID text,EVT_TYPE text,EVT_PAPER_ID text,EVT_TITLE text,EVT_BRIEF text,EVT_COAUTHORS text,EVT_DOC_NAME text,EVT_DOC_PATH text,EVT_COCHAIRS text,EVT_STATUS text,EVT_STATUS_TIME text,EVT_PAPER_EVENT_PAPERID text, SLOT_ID text,SLOT_CATEGORY_CODE text,SLOT_DATE text,SLOT_DAY text,SLOT_VENUE1 text,SLOT_VENUE2 text,SLOT_VENUE3 text,SLOT_START text,SLOT_END text,TH_ID text,TH_THEME text,AU_ID text,AU_NAME text,AU_WORKPROFILE text,AU_ORGANIZATION text,SP_ID text,SP_NAME text,SP_WORKPROFILE text,SP_ORGANIZATION text,CH_ID text,CH_NAME text,CH_WORKPROFILE text,CH_ORGANIZATION text ); ");
        } catch (Exception e) {
        }

        try {
            sdb.execSQL("Create table FILES_TBD( CID integer primary key autoincrement, CMB_ID text, BASE_URL  text,FILE_NAME text, DEST_FOLDER text, STATUS text, RESTART_APP text, ITYPE text); ");
        } catch (Exception e) {
        }
        try {
            sdb.execSQL("Create table PERSONS(CID integer primary key autoincrement, CMB_ID text,PD_PTYPE text, PD_NAME text,PD_PHONE1 text, PD_PHONE2 text, PD_IMAGE text, PD_EMAIL text,PD_WORKPROFILE text, PD_DEPARTMENT text,PD_ORGANIZATION text,PD_COUNTRY text, PD_BIO text, PD_REMARKS1 text,PD_REMARKS2 text,PD_ADDRESS1 text,PD_ADDRESS2 text,PD_ADDRESS3 text);");
        } catch (Exception e) {
        }

        try {
            sdb.execSQL("Create table NOTIFICATIONS(CID integer primary key autoincrement, CMB_ID text, NT_TEXT1 text, NT_TEXT2 text, NT_DESC text, NT_STATUS text, NT_INSERT_ON text, CHANGE_TYPE text);");
        } catch (Exception e) {
        }

        try {
            // FAVOURITES is not dropped here or cleared by the sync code, so saved favourites
            // survive flushes and upgrades from versions 1 and 2.
            sdb.execSQL("Create table FAVOURITES(CID integer primary key autoincrement, CMB_ID text);");
        } catch (Exception e) {
        }

        try {
            sdb.execSQL("Create table ORGANIZATIONS(CID integer primary key autoincrement, CMB_ID text, OS_NAME text, OS_CONTACT_NAME text, OS_CONTACT_NO text,OS_TYPE text, OS_SUBTYPE text, OS_QUANTUM text, OS_DESC  text);");
        } catch (Exception e) {
        }

        try {
            sdb.execSQL("Create table TICKERS(CID integer primary key autoincrement, CMB_ID text, TK_DESC text, TK_STATUS text);");
        } catch (Exception e) {
        }

        try {sdb.execSQL("Create table APP_VERSION(VERSIONCODE text);");}catch (Exception e){};

        try {
            sdb.execSQL("Create table IMAGES_TBD(CID integer primary key autoincrement, CMB_ID text, IMAGE_ID text);");
        } catch (Exception e) {
        }

        try {
            sdb.execSQL("Create table LOGIN(CID integer primary key autoincrement, USERNAME text, PASSWORD text);");
        } catch (Exception e) {
        }
    }

    /**
     * Unlike dropTables, these deletes are not guarded one by one: the first failing delete skips
     * the rest and throws to the catch in onUpgrade.
     */
    private void clearDB(SQLiteDatabase sdb) {
        sdb.execSQL("delete from THEMES");
        sdb.execSQL("delete from LASTSYNCED");
        sdb.execSQL("delete from V_SCHEDULE");
        sdb.execSQL("delete from PERSONS");
        sdb.execSQL("delete from FILES_TBD");
        sdb.execSQL("delete from NOTIFICATIONS");
        sdb.execSQL("delete from ORGANIZATIONS");
        sdb.execSQL("delete from TICKERS");
    }

    /**
     * Each drop has its own try, so an absent table does not stop the later ones; FAVOURITES,
     * APP_VERSION, IMAGES_TBD and LOGIN are not dropped.
     */
    private void dropTables(SQLiteDatabase sdb)
    {
        try          { sdb.execSQL("drop table THEMES");}catch (Exception e){};
        try          { sdb.execSQL("drop table LASTSYNCED");}catch (Exception e){};
        try          { sdb.execSQL("drop table V_SCHEDULE"); }catch (Exception e){};
        try          { sdb.execSQL("drop table PERSONS");}catch (Exception e){};
        try          { sdb.execSQL("drop table FILES_TBD");}catch (Exception e){};
        try          { sdb.execSQL("drop table NOTIFICATIONS");}catch (Exception e){};
        try          { sdb.execSQL("drop table ORGANIZATIONS");}catch (Exception e){};
        try          { sdb.execSQL("drop table TICKERS");}catch (Exception e){};
    }

}
