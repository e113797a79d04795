/*
 * Keeps the app's local SQLite store in four tables: flight alarms, saved passengers, reservations
 * and messages. The Android open helper creates the tables on first open, and drops and recreates
 * them all when DATABASE_VERSION rises. Each table has insert, select, delete and count methods,
 * and every call opens the database itself through getReadableDatabase or getWritableDatabase.
 * Select methods return open cursors that the caller must close. Passengers are capped at ten rows
 * by rank, and messages are checked by their id_message before insert so each is stored once.
 */
package mobile.mancharter.charterflight;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "DBRF.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade erases every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    public static final String TABLE_ALARMFLIGHT_TABLE_NAME = "tbl_alarm_flight";
    public static final String TABLE_ALARMFLIGHT_ID = "id";
    public static final String TABLE_ALARMFLIGHT_DEP_NAME = "dep_name";
    public static final String TABLE_ALARMFLIGHT_DEP_TITLE = "dep_title";
    public static final String TABLE_ALARMFLIGHT_DES_NAME = "des_name";
    public static final String TABLE_ALARMFLIGHT_DES_TITLE = "des_title";
    public static final String TABLE_ALARMFLIGHT_ALARM_DUE = "alarm_due";
    public static final String TABLE_ALARMFLIGHT_FLIGHT_FEE = "flight_fee";

    public static final String TABLE_PASSENGERS_TABLE_NAME = "tbl_passengers";
    public static final String TABLE_PASSENGERS_ID = "id";
    public static final String TABLE_PASSENGERS_FIRST_NAME = "first_name";
    public static final String TABLE_PASSENGERS_LAST_NAME = "last_name";
    public static final String TABLE_PASSENGERS_FIRST_NAME_EN = "first_name_en";
    public static final String TABLE_PASSENGERS_LAST_NAME_EN = "last_name_en";
    public static final String TABLE_PASSENGERS_NID = "nid";
    public static final String TABLE_PASSENGERS_BIRTH_DATE = "birthdate";
    public static final String TABLE_PASSENGERS_GENDER = "gender";
    public static final String TABLE_PASSENGERS_NATIONALITY = "nationality";
    public static final String TABLE_PASSENGERS_PASSPORT_EXPIRE_DATE = "passport_expire_date";
    public static final String TABLE_PASSENGERS_RANK = "rank";

    public static final String TABLE_MY_RESERVE_LIST_TABLE_NAME = "tbl_my_reserve_list";
    public static final String TABLE_MY_RESERVE_LIST_ID = "id";
    public static final String TABLE_MY_RESERVE_LIST_REQUEST_ID = "request_id";
    public static final String TABLE_MY_RESERVE_LIST_FAKTOR_ID = "faktor_id";
    public static final String TABLE_MY_RESERVE_LIST_TOTAL_PRICE = "total_price";
    public static final String TABLE_MY_RESERVE_LIST_RESERVE_DATE = "reserve_date";
    public static final String TABLE_MY_RESERVE_LIST_DEP_DES = "dep_des";
    public static final String TABLE_MY_RESERVE_LIST_TICKET_LINK = "ticket_link";

    public static final String TABLE_MESSAGES_TABLE_NAME = "tbl_messages";
    public static final String TABLE_MESSAGES_ID = "id";
    public static final String TABLE_MESSAGES_ID_MESSAGES = "id_message";
    public static final String TABLE_MESSAGES_SENDER = "sender";
    public static final String TABLE_MESSAGES_TITLE = "title";
    public static final String TABLE_MESSAGES_CONTEXT = "context";
    public static final String TABLE_MESSAGES_CONTENT = "content";
    public static final String TABLE_MESSAGES_DATE = "date";
    public static final String TABLE_MESSAGES_TYPE = "type";
    public static final String TABLE_MESSAGES_TYPE_BODY = "type_body";
    public static final String TABLE_MESSAGES_SEEN = "seen";
    public static final String TABLE_MESSAGES_TIMESTAMP = "timestamp";

    public DBHelper(Context context) {
        // Passing null as the cursor factory makes queries return the default SQLiteCursor.
        super(context, DATABASE_NAME , null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each id is declared integer primary key, so it aliases SQLite's rowid. SQLite assigns it
        // when an insert leaves it out, as every insert method here does.
        db.execSQL("create table " + TABLE_ALARMFLIGHT_TABLE_NAME + " (id integer primary key, dep_name text, dep_title text, des_name text, des_title text, alarm_due text, flight_fee text)");
        // rank is the only integer data column in this table; PassengersInsert sorts on it to
        // choose which passenger to evict.
        db.execSQL("create table " + TABLE_PASSENGERS_TABLE_NAME + " (id integer primary key, first_name text, last_name text, first_name_en text, last_name_en text, nid text, birthdate text, gender text, nationality text, passport_expire_date text, rank integer)");
        db.execSQL("create table " + TABLE_MY_RESERVE_LIST_TABLE_NAME + " (id integer primary key, request_id text, faktor_id text, total_price text, reserve_date text, dep_des text, ticket_link text)");
        // MessagesInsert never sets timestamp, so SQLite fills it with the UTC time of insertion.
        // id_message has integer affinity, so numeric strings passed in are stored as integers and
        // sort by numeric value.
        db.execSQL("create table " + TABLE_MESSAGES_TABLE_NAME + " (id integer primary key, id_message integer, sender text, title text, context text, content text, date text, type text, type_body text, seen text ,timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data: all four tables are dropped with their rows, then onCreate
        // rebuilds them with the current schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMFLIGHT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PASSENGERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_RESERVE_LIST_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES_TABLE_NAME);

        onCreate(db);
    }

    /**
     * Adds one alarm row with every field stored as text; it returns true whatever insert reports.
     */
    public boolean AlarmFlightInsert (String dep_name, String dep_title, String des_name, String des_title, String alarm_due, String flight_fee) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_ALARMFLIGHT_DEP_NAME, dep_name);
        contentValues.put(TABLE_ALARMFLIGHT_DEP_TITLE, dep_title);
        contentValues.put(TABLE_ALARMFLIGHT_DES_NAME, des_name);
        contentValues.put(TABLE_ALARMFLIGHT_DES_TITLE, des_title);
        contentValues.put(TABLE_ALARMFLIGHT_ALARM_DUE, alarm_due);
        contentValues.put(TABLE_ALARMFLIGHT_FLIGHT_FEE, flight_fee);
        db.insert(TABLE_ALARMFLIGHT_TABLE_NAME, null, contentValues);
        return true;
    }

    public Cursor AlarmFlightSelect(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result;
        // An id of -1 selects all rows; any other value is compared with the id column and yields
        // zero or one row. A null id throws NullPointerException when it is unboxed for this
        // comparison.
        if(id == -1)
            result = db.rawQuery( "SELECT * FROM " + TABLE_ALARMFLIGHT_TABLE_NAME, null );
        else
            result = db.rawQuery( "SELECT * FROM " + TABLE_ALARMFLIGHT_TABLE_NAME + " WHERE " + TABLE_ALARMFLIGHT_ID + "=" + id, null );

        return result;
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that id.
     */
    public Integer AlarmFlightDelete(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_ALARMFLIGHT_TABLE_NAME, TABLE_ALARMFLIGHT_ID + " = ? ", new String[] { Integer.toString(id)});
    }

    public int AlarmFlightSelectCount(){
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries runs a COUNT over the whole table, and the long result is narrowed to
        // int.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_ALARMFLIGHT_TABLE_NAME);
        return (int) count;
    }

    /* Store 10 passengers at most: when full, the lowest-ranked one is removed
     * instead of inserting.
     */
    public boolean PassengersInsert (String first_name, String last_name, String first_name_en, String last_name_en, String nid, String birthdate, String gender, String nationality, String passport_expire_date, Integer rank) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Eviction happens only at an exact count of 10. With 9 rows the new passenger is
        // inserted, making 10, and the next call removes the lowest rank instead of adding. For
        // stored ranks 1 to 10, that call deletes the rank-1 row, and the passenger passed in is
        // not stored.
        if(this.PassengersSelectCount() == 10){
            // The subquery picks one rowid with the smallest rank; when ranks are equal, SQLite
            // decides which row goes.
            db.execSQL("Delete from " + TABLE_PASSENGERS_TABLE_NAME + " where rowid IN (Select rowid  from " + TABLE_PASSENGERS_TABLE_NAME + " order by " + TABLE_PASSENGERS_RANK + " asc limit 1)");
        }else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(TABLE_PASSENGERS_FIRST_NAME, first_name);
            contentValues.put(TABLE_PASSENGERS_LAST_NAME, last_name);
            contentValues.put(TABLE_PASSENGERS_FIRST_NAME_EN, first_name_en);
            contentValues.put(TABLE_PASSENGERS_LAST_NAME_EN, last_name_en);
            contentValues.put(TABLE_PASSENGERS_NID, nid);
            contentValues.put(TABLE_PASSENGERS_BIRTH_DATE, birthdate);
            contentValues.put(TABLE_PASSENGERS_GENDER, gender);
            contentValues.put(TABLE_PASSENGERS_NATIONALITY, nationality);
            contentValues.put(TABLE_PASSENGERS_PASSPORT_EXPIRE_DATE, passport_expire_date);
            contentValues.put(TABLE_PASSENGERS_RANK, rank);
            db.insert(TABLE_PASSENGERS_TABLE_NAME, null, contentValues);
        }
        return true;
    }

    /**
     * Rows are matched by nid rather than id, so every stored passenger with that nid has all ten
     * fields overwritten. No row is added when none matches.
     */
    public boolean PassengersUpdate (String first_name, String last_name, String first_name_en, String last_name_en, String nid, String birthdate, String gender, String nationality, String passport_expire_date, Integer rank) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_PASSENGERS_FIRST_NAME, first_name);
        contentValues.put(TABLE_PASSENGERS_LAST_NAME, last_name);
        contentValues.put(TABLE_PASSENGERS_FIRST_NAME_EN, first_name_en);
        contentValues.put(TABLE_PASSENGERS_LAST_NAME_EN, last_name_en);
        contentValues.put(TABLE_PASSENGERS_NID, nid);
        contentValues.put(TABLE_PASSENGERS_BIRTH_DATE, birthdate);
        contentValues.put(TABLE_PASSENGERS_GENDER, gender);
        contentValues.put(TABLE_PASSENGERS_NATIONALITY, nationality);
        contentValues.put(TABLE_PASSENGERS_PASSPORT_EXPIRE_DATE, passport_expire_date);
        contentValues.put(TABLE_PASSENGERS_RANK, rank);

        db.update(TABLE_PASSENGERS_TABLE_NAME, contentValues, TABLE_PASSENGERS_NID + " = ? ", new String[]{nid});
        return true;
    }

    /**
     * nid is written back with its own value, so only rank changes on the matching rows.
     */
    public boolean PassengersUpdateRank (String nid, Integer rank ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_PASSENGERS_NID, nid);
        contentValues.put(TABLE_PASSENGERS_RANK, rank);
        db.update(TABLE_PASSENGERS_TABLE_NAME, contentValues, TABLE_PASSENGERS_NID + " = ? ", new String[] { nid } );
        return true;
    }

    public Cursor PassengersSelect(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result;
        if(id == -1)
            result = db.rawQuery( "SELECT * FROM " + TABLE_PASSENGERS_TABLE_NAME, null );
        else
            result = db.rawQuery( "SELECT * FROM " + TABLE_PASSENGERS_TABLE_NAME + " WHERE " + TABLE_PASSENGERS_ID + "=" + id, null );
        return result;
    }

    /**
     * Counts the rows with this nid and reports whether any exist; the cursor is closed before the
     * method returns.
     */
    public boolean PassengersSelectByNID(String nid) {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_PASSENGERS_TABLE_NAME + " WHERE " + TABLE_PASSENGERS_NID + "=?";
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(nid) });
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    public Integer PassengersDelete(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_PASSENGERS_TABLE_NAME,
                TABLE_PASSENGERS_ID + " = ? ",
                new String[] { Integer.toString(id) });
    }

    public int PassengersSelectCount(){
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, TABLE_PASSENGERS_TABLE_NAME);
        return (int) count;
    }

    /**
     * Stores one reservation with every value as text; the new row's id grows with each insert.
     */
    public boolean MyReserveListInsert (String request_id, String faktor_id, String total_price, String reserve_date, String dep_des, String ticket_link ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_MY_RESERVE_LIST_REQUEST_ID, request_id);
        contentValues.put(TABLE_MY_RESERVE_LIST_FAKTOR_ID, faktor_id);
        contentValues.put(TABLE_MY_RESERVE_LIST_TOTAL_PRICE, total_price);
        contentValues.put(TABLE_MY_RESERVE_LIST_RESERVE_DATE, reserve_date);
        contentValues.put(TABLE_MY_RESERVE_LIST_DEP_DES, dep_des);
        contentValues.put(TABLE_MY_RESERVE_LIST_TICKET_LINK, ticket_link);

        db.insert(TABLE_MY_RESERVE_LIST_TABLE_NAME, null, contentValues);
        return true;
    }

    public Cursor MyReserveListSelect(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result;
        // With -1 the newest inserts come first, since ids grow in insertion order.
        if(id == -1)
            result = db.rawQuery( "SELECT * FROM " + TABLE_MY_RESERVE_LIST_TABLE_NAME + " ORDER BY " + TABLE_MY_RESERVE_LIST_ID + " DESC", null );
        else
            result = db.rawQuery( "SELECT * FROM " + TABLE_MY_RESERVE_LIST_TABLE_NAME + " WHERE " + TABLE_MY_RESERVE_LIST_ID + "=" + id, null );

        return result;
    }

    public Integer MyReserveListDelete(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_MY_RESERVE_LIST_TABLE_NAME,
                TABLE_MY_RESERVE_LIST_ID + " = ? ",
                new String[] { Integer.toString(id) });
    }

    public int MyReserveListSelectCount(){
        SQLiteDatabase db = getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, TABLE_MY_RESERVE_LIST_TABLE_NAME);
        return (int) count;
    }

    public boolean MessagesInsert (String idMessage, String sender, String title, String context, String content,String date, String type, String type_body,String seen) {
        // idMessage must parse as an integer, or Integer.valueOf throws NumberFormatException
        // before anything is written. If a row with this id_message is already stored, nothing is
        // inserted and false is returned, so fetching the same message again stores it only once.
        if (MessagesSelectByMessageID(Integer.valueOf(idMessage))){
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_MESSAGES_ID_MESSAGES, idMessage);
        contentValues.put(TABLE_MESSAGES_SENDER , sender);
        contentValues.put(TABLE_MESSAGES_TITLE, title);
        contentValues.put(TABLE_MESSAGES_CONTEXT, context);
        contentValues.put(TABLE_MESSAGES_CONTENT, content);
        contentValues.put(TABLE_MESSAGES_DATE, date);
        contentValues.put(TABLE_MESSAGES_TYPE, type);
        contentValues.put(TABLE_MESSAGES_TYPE_BODY, type_body);
        contentValues.put(TABLE_MESSAGES_SEEN, seen);

        db.insert(TABLE_MESSAGES_TABLE_NAME, null, contentValues);
        return true;
    }

    public Cursor MessagesSelect(Integer id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result;
        // Listing all messages sorts them by id_message, highest first, while a single row is
        // looked up by the local id column.
        if(id == -1)
            result = db.rawQuery( "SELECT * FROM " + TABLE_MESSAGES_TABLE_NAME + " ORDER BY " + TABLE_MESSAGES_ID_MESSAGES + " DESC", null );
        else
            result = db.rawQuery( "SELECT * FROM " + TABLE_MESSAGES_TABLE_NAME + " WHERE " + TABLE_MESSAGES_ID + "=" + id, null );

        return result;
    }

    public Boolean MessagesSelectByMessageID(Integer id) {
        SQLiteDatabase db = getReadableDatabase();

        // Counts the rows that share this id_message; MessagesInsert relies on this check to
        // reject repeats.
        String selectQuery = "SELECT * FROM " + TABLE_MESSAGES_TABLE_NAME + " WHERE " + TABLE_MESSAGES_ID_MESSAGES + "=" + id;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            return true;
        }else
            return false;
    }

    /* A type starting with "-" selects every message whose type is not the given one. */
    public Cursor MessagesSelectByType(String type) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor result;
        // Example: "-3" lists messages whose type is not "3", while "3" lists those whose type is
        // "3". replace removes every dash, not only the leading one, so "-a-b" is compared against
        // "ab". Both branches sort by id_message, descending.
        if(type.startsWith("-"))
            result = db.rawQuery( "SELECT * FROM " + TABLE_MESSAGES_TABLE_NAME + " WHERE " + TABLE_MESSAGES_TYPE + " <>? ORDER BY " + TABLE_MESSAGES_ID_MESSAGES + " DESC" , new String[] { type.replace("-","") } );
        else
            result = db.rawQuery( "SELECT * FROM " + TABLE_MESSAGES_TABLE_NAME + " WHERE " + TABLE_MESSAGES_TYPE + " =? ORDER BY " + TABLE_MESSAGES_ID_MESSAGES + " DESC" , new String[] { type } );

        return result;
    }

    /**
     * Marks a message as read by storing the literal "seen"; id is matched against the local id
     * column, not id_message.
     */
    public boolean  MessagesUpdateSeen(String id ) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(TABLE_MESSAGES_SEEN, "seen");
        db.update(TABLE_MESSAGES_TABLE_NAME, contentValues, TABLE_MESSAGES_ID + " = ? ", new String[] { id } );
        return true;
    }

    public Integer MessagesDelete(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(TABLE_MESSAGES_TABLE_NAME,
                TABLE_MESSAGES_ID + " = ? ",
                new String[] { Integer.toString(id) });
    }

    public int MessagesSelectUnseenCount(){
        SQLiteDatabase db = getReadableDatabase();
        // Only rows whose seen value is exactly 'unseen' are counted, so a message is counted here
        // only if it was inserted or left with that string.
        final Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_MESSAGES_TABLE_NAME +" WHERE " + TABLE_MESSAGES_SEEN + " ='unseen'", null);
        final int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int MessagesSelectCount(){
        SQLiteDatabase db = getReadableDatabase();
        // Counts every message, seen or not.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGES_TABLE_NAME);
        return (int) count;
    }
}
