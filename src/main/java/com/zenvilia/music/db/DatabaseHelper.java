/*
 * Manages the app's SQLite database through one shared helper from getHelper, with three tables: a
 * song pointer per playlist and channel, a thumbnail name per song, and a played flag per song. On
 * first use createdatabase copies a prebuilt database out of the assets into the databases folder.
 * onCreate, onUpgrade and CorrectTable run the same create-if-missing statements, so tables absent
 * from a copied file are added. Each InsertUpdate method queries for a row by its key columns,
 * then inserts or updates, stamping the row with the current time in milliseconds and an IsUpdated
 * of 1.
 */
package com.zenvilia.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvilia.music.data.FailOverInfo;
import com.zenvilia.music.data.PlayListPointer;
import com.zenvilia.music.data.SongAttributes;
import com.zenvilia.music.data.UmixData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;
    private static final int DATABASE_VERSION = 1;
    public static String DATABASE_NAME = "UmixMedia.db";
    public static String DB_PATH = "/data/data/com.zenvilia.music/databases/";
    public boolean IsCopyDB = false;
    private Context mycontext;

    public final String TABLE_PlayListPointer = "PlayListPointer";
    public final String TABLE_SongAttributes = "SongAttributes";
    public final String TABLE_FailOverInfo = "FailOverInfo";
    private final String KEY_ID = "ID";
    private final String KEY_UPDATED_DATE = "UpdatedDate";
    private final String KEY_IS_UPDATED = "IsUpdated";
    public final String KEY_PlayList = "PlayList";
    public final String KEY_Pointer = "Pointer";
    public final String KEY_ChannelName = "ChannelName";
    public final String KEY_SongName = "SongName";
    public final String KEY_Played = "Played";
    public final String KEY_ThumbnailName = "ThumbnailName";

    /**
     * Each table has an integer ID key plus UpdatedDate, written as epoch-millisecond text by the
     * insert/update methods, and IsUpdated.
     */
    private final String CREATE_TABLE_PlayListPointer="CREATE TABLE IF NOT EXISTS "+TABLE_PlayListPointer+"("
            + KEY_ID +" INTEGER PRIMARY KEY," + KEY_PlayList +" TEXT,"+ KEY_Pointer+" TEXT,"+ KEY_ChannelName
            +" TEXT,"+KEY_UPDATED_DATE+" DATETIME,"+KEY_IS_UPDATED+" INTEGER" +")";
    private final String CREATE_TABLE_SongAttributes="CREATE TABLE IF NOT EXISTS "+TABLE_SongAttributes+"("
            + KEY_ID +" INTEGER PRIMARY KEY," + KEY_SongName +" TEXT,"+ KEY_ThumbnailName+" TEXT,"
            +KEY_UPDATED_DATE+" DATETIME,"+KEY_IS_UPDATED+" INTEGER" +")";
    private final String CREATE_TABLE_FailOverInfo="CREATE TABLE IF NOT EXISTS "+TABLE_FailOverInfo+"("
            + KEY_ID +" INTEGER PRIMARY KEY," + KEY_SongName +" TEXT,"+ KEY_Played+" TEXT,"
            +KEY_UPDATED_DATE+" DATETIME,"+KEY_IS_UPDATED+" INTEGER" +")";

    public DatabaseHelper(Context context,String name) {
        super(context,name,null,DATABASE_VERSION);
        mycontext = context;
        Log.d("UMix","DatabaseHelper Created..............................");
    }

    /**
     * Copies only when no file exists at DB_PATH plus dbname. getReadableDatabase runs first so
     * the databases directory and a file exist before the copy overwrites it; an IOException from
     * the copy is rethrown as an Error.
     */
    public void createdatabase(String dbname) {
        boolean dbexist = checkdatabase(dbname);
        if(!dbexist)
        {
            this.getReadableDatabase();
            try
            {
                copydatabase(dbname);
            }
            catch(IOException e)
            {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Existence is judged by the file alone, not by whether it holds a valid database.
     */
    private boolean checkdatabase(String dbname) {
        boolean checkdb = false;
        try {
            String myPath = DB_PATH + dbname;
            File dbfile = new File(myPath);
            checkdb = dbfile.exists();
        }
        catch(SQLiteException e)
        {
            System.out.println("Database doesn't exist");
        }
        return checkdb;
    }

    /**
     * The main name copies the bundled asset; any other name copies the existing main database
     * file, giving a duplicate under that name. Bytes move through a 1 KB buffer until read
     * returns no more.
     */
    private void copydatabase(String dbname) throws IOException
    {
        InputStream myinput = null;
        if(dbname.equals(DATABASE_NAME))
            myinput = mycontext.getAssets().open(DATABASE_NAME);
        else
            myinput = new FileInputStream(new File(DB_PATH,DATABASE_NAME));

        String outfilename = DB_PATH+dbname;
        OutputStream myoutput = new FileOutputStream(DB_PATH+dbname);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = myinput.read(buffer))>0)
        {
            myoutput.write(buffer, 0, length);
        }
        myoutput.flush();
        myoutput.close();
        myinput.close();
    }

    /**
     * Lazily creates the one helper for DATABASE_NAME; only the context from the first call is
     * kept, later ones are ignored. Synchronization keeps two threads from each building a helper.
     */
    public static synchronized DatabaseHelper getHelper(Context context)
    {
        if (instance == null)
            instance = new DatabaseHelper(context,DATABASE_NAME);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Create All Tables
        sqLiteDatabase.execSQL(CREATE_TABLE_PlayListPointer);
        sqLiteDatabase.execSQL(CREATE_TABLE_SongAttributes);
        sqLiteDatabase.execSQL(CREATE_TABLE_FailOverInfo);
    }

    /**
     * Runs the same statements as onCreate on the writable database, so on a database copied from
     * assets it adds any of the three tables missing and leaves existing tables and rows
     * untouched.
     */
    public void CorrectTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        String CREATE_TABLE_PlayListPointer_NEW="CREATE TABLE IF NOT EXISTS "+TABLE_PlayListPointer+"("
                + KEY_ID +" INTEGER PRIMARY KEY," + KEY_PlayList +" TEXT,"+ KEY_Pointer+" TEXT,"+ KEY_ChannelName
                +" TEXT,"+KEY_UPDATED_DATE+" DATETIME,"+KEY_IS_UPDATED+" INTEGER" +")";
        String CREATE_TABLE_SongAttributes_NEW="CREATE TABLE IF NOT EXISTS "+TABLE_SongAttributes+"("
                + KEY_ID +" INTEGER PRIMARY KEY," + KEY_SongName +" TEXT,"+ KEY_ThumbnailName+" TEXT,"
                +KEY_UPDATED_DATE+" DATETIME,"+KEY_IS_UPDATED+" INTEGER" +")";
        String CREATE_TABLE_FailOverInfo_NEW="CREATE TABLE IF NOT EXISTS "+TABLE_FailOverInfo+"("
                + KEY_ID +" INTEGER PRIMARY KEY," + KEY_SongName +" TEXT,"+ KEY_Played+" TEXT,"
                +KEY_UPDATED_DATE+" DATETIME,"+KEY_IS_UPDATED+" INTEGER" +")";


        db.execSQL(CREATE_TABLE_PlayListPointer_NEW);
        db.execSQL(CREATE_TABLE_SongAttributes_NEW);
        db.execSQL(CREATE_TABLE_FailOverInfo_NEW);

    }

    /**
     * A version change only adds missing tables; existing tables keep their columns and data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        // create missing tables
        onCreate(sqLiteDatabase);
    }

    public void opendatabase() throws SQLException
    {
    }

    /**
     * getReadableDatabase opens the database if needed, so this may open it only to close it.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null && db.isOpen())
            db.close();
    }

    /**
     * Doubles each single quote so a value can sit inside a quoted SQL literal, e.g. it's becomes
     * it''s; null comes back as null.
     */
    public String EscapSingleQuote(String Data)
    {
        if(Data!=null)
        {
            return Data.replace("'", "''");
        }
        return Data;
    }

    /********************************** PlayListPointer ********************************************/
    public long PlayListPointer_InsertUpdate(Context context, PlayListPointer obj, String playOrStop) {
        // The row is keyed by playlist plus channel, and the song name goes into the Pointer
        // column. The result is the new row ID on insert but the count of updated rows on update,
        // so a value of 1 may mean either. playOrStop only appears in the app log entry.
        long id = 0;
        ContentValues values = new ContentValues();

        values.put(KEY_PlayList, obj.PlayList);
        values.put(KEY_Pointer, obj.SongName);
        values.put(KEY_ChannelName, obj.ChannelName);
        Date dt = new Date();
        values.put(KEY_UPDATED_DATE, String.valueOf(dt.getTime()));
        values.put(KEY_IS_UPDATED, 1);

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select Pointer from PlayListPointer where PlayList=? AND ChannelName=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(obj.PlayList), String.valueOf(obj.ChannelName)});
        if (! cursor.moveToFirst())
        {
            id = (db.insert(TABLE_PlayListPointer, null, values));
            Log.d("UMix", "Insert Called");
        }
        else {
            id = db.update(TABLE_PlayListPointer, values, KEY_PlayList + " = ?"+" AND "+KEY_ChannelName + " = ?",
                    new String[]{obj.PlayList,obj.ChannelName});
            Log.d("UMix", "Update Called");
        }

        UmixData.AppLogEntry(context, "PlayListPointer_InsertUpdate", obj.PlayList + ": " + obj.SongName + "(" + playOrStop + ")");
        cursor.close();

        return id;
    }

    /********************************** FailOverInfo ********************************************/
    public long FailOverInfo_InsertUpdate(String SongName, boolean selectedValue) {
        // One row per song name, with the played flag stored as the text "1" or "0". The result is
        // a row ID on insert or an updated-row count on update.
        long id = 0;
        ContentValues values = new ContentValues();

        values.put(KEY_SongName, SongName);
        if(selectedValue)
            values.put(KEY_Played,"1");
        else
            values.put(KEY_Played,"0");

        Date dt = new Date();
        values.put(KEY_UPDATED_DATE, String.valueOf(dt.getTime()));
        values.put(KEY_IS_UPDATED, 1);

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select SongName from FailOverInfo where SongName=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(SongName)});
        if (! cursor.moveToFirst())
        {
            id = (db.insert(TABLE_FailOverInfo, null, values));
            Log.d("UMix", "Insert Called");
        }
        else {
            id = db.update(TABLE_FailOverInfo, values, KEY_SongName + " = ?", new String[]{SongName});

            Log.d("UMix", "Update Called");

        }

        cursor.close();

        return id;
    }

    /**
     * where_string is appended verbatim after WHERE, so it must be a complete SQL condition with
     * literals already quoted, which EscapSingleQuote can prepare; an empty string fetches every
     * row.
     */
    public ArrayList<FailOverInfo> FailOverInfo_FetchRecords(String where_string) {
        String Query = "";
        if(!where_string.equals("")){
            Query="SELECT  * FROM "+TABLE_FailOverInfo+ " where "+where_string;
        }
        else{
            Query="SELECT  * FROM "+TABLE_FailOverInfo;
        }

        ArrayList<FailOverInfo> recordlist=new ArrayList<FailOverInfo>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(Query, null);
        // Each row becomes one FailOverInfo holding only SongName and Played; ID and timestamps
        // are not read.
        if (c.moveToFirst())
        {
            do {
                FailOverInfo myObj = new FailOverInfo();
                myObj.SongName= c.getString(c.getColumnIndex(KEY_SongName));
                myObj.Played= c.getString(c.getColumnIndex(KEY_Played));
                recordlist.add(myObj);
            } while (c.moveToNext());
        }
        c.close();
        return recordlist;
    }

    /**
     * Removes every row but keeps the table, so later inserts still work.
     */
    public void FailOverInfo_DeleteAll()
    {

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM "+ TABLE_FailOverInfo;
        db.execSQL(query);

    }




    /********************************** SongAttributes ********************************************/
    public long SongAttributes_InsertUpdate(SongAttributes obj) {
        // One row per song name; an existing row gets its thumbnail name and timestamp replaced.
        // The result is a row ID on insert or an updated-row count on update.
        long id = 0;
        ContentValues values = new ContentValues();

        values.put(KEY_SongName, obj.SongName );
        values.put(KEY_ThumbnailName, obj.ThumbnailName);
        Date dt = new Date();
        values.put(KEY_UPDATED_DATE, String.valueOf(dt.getTime()));
        values.put(KEY_IS_UPDATED, 1);

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select SongName from SongAttributes where SongName=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(obj.SongName)});
        if (! cursor.moveToFirst())
        {
            id = (db.insert(TABLE_SongAttributes, null, values));
            Log.d("DbTrace3", "Insert Called:SongAttributes (" + obj.SongName + ")");
        }
        else {
            id = db.update(TABLE_SongAttributes, values, KEY_SongName + " = ?",
                    new String[]{ obj.SongName });
            Log.d("DbTrace3", "Update Called:SongAttributes (" + obj.SongName + ")");
        }

        cursor.close();

        return id;

    }

    /**
     * Deletes rows whose SongName equals the argument; a name with no row deletes nothing.
     */
    public void SongAttributes_Delete(String usServerKey )
    {

        SQLiteDatabase db=this.getWritableDatabase();

        db.delete(TABLE_SongAttributes, KEY_SongName + " = ?",
                new String[] { usServerKey });

    }

    /**
     * An empty name returns all rows; otherwise the name is bound as a query argument, so it needs
     * no quote escaping.
     */
    public ArrayList<SongAttributes> SongAttributes_FetchRecords(String SongName) {
        String Query = "";
        String[] args = null;
        if(!SongName.equals("")){
            Query="SELECT  * FROM "+TABLE_SongAttributes+ " where SongName=?";
            args = new String[]{SongName};
        }
        else{
            Query="SELECT  * FROM "+TABLE_SongAttributes;
        }

        ArrayList<SongAttributes> recordlist=new ArrayList<SongAttributes>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(Query, args);
        if (c.moveToFirst())
        {
            do {
                SongAttributes myObj = new SongAttributes();
                myObj.SongName= c.getString(c.getColumnIndex(KEY_SongName));
                myObj.ThumbnailName= c.getString(c.getColumnIndex(KEY_ThumbnailName));
                recordlist.add(myObj);
            } while (c.moveToNext());
        }
        c.close();
        return recordlist;
    }


    /**
     * Takes a verbatim where clause, as FailOverInfo_FetchRecords does. Only the first matching
     * row is read, with the Pointer column going back into SongName; no match gives null.
     */
    public PlayListPointer PlayListPointer_FetchSingleRecord(String where_string) {
        String Query = "";
        if(!where_string.equals("")){
            Query="SELECT  * FROM "+TABLE_PlayListPointer+ " where "+where_string;
        }
        else{
            Query="SELECT  * FROM "+TABLE_PlayListPointer;
        }
        PlayListPointer data = null;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(Query, null);
        if (c.moveToFirst())
        {
            data = new PlayListPointer();
            data.PlayList= c.getString(c.getColumnIndex(KEY_PlayList));
            data.SongName= c.getString(c.getColumnIndex(KEY_Pointer));
            data.ChannelName = c.getString(c.getColumnIndex(KEY_ChannelName));
        }

        c.close();
        return data;
    }
}
