/*
 * Stores incoming StarcomNotification messages in a local SQLite table and reads them back as
 * objects, as counts or as a raw cursor. The nested helper creates the table at schema version 3,
 * or upgrades an older file one step at a time. The outer class runs every insert, query, update
 * and delete against the single database handle that open() gets from the helper. open() must be
 * called before any other instance method, because the handle stays null until then, and close()
 * drops it again. messageFromCursor is the shared row-to-object mapping, used by the list methods
 * here and usable on any cursor over this table.
 */
package com.zalnolio.olympiatracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalnolio.starcomonlineservices.StarcomNotification;

import java.util.ArrayList;
import java.util.List;

public class MessageDataSource {
    private static final String TAG = "MessageDataSource";

    public static final String NAME         = "messages.db";
    public static final String TABLE        = "messages";

    public static final String COLUMN_ID           = "_id";
    public static final String COLUMN_MESSAGE      = "message";
    public static final String COLUMN_UNIT_NUMBER  = "unitnumber";
    public static final String COLUMN_UNIT_TYPE    = "unittype";
    public static final String COLUMN_LATITUDE     = "latitude";
    public static final String COLUMN_LONGITUDE    = "longitude";
    public static final String COLUMN_DATETIME_ACTUAL = "datetimeactual";
    public static final String COLUMN_ARRIVAL_TIME= "time";
    public static final String COLUMN_IS_READ = "read";
    public static final String COLUMN_REASON = "reason";


    /**
     * A star projection returns whichever columns the table actually has, so a database still
     * lacking the reason column can be read; messageFromCursor then falls back for that column
     * instead of the query failing on an unknown column name.
     */
    public static final String[] ALL_COLUMNS_HACK = {"*"};
    /**
     * Names every column of the version-3 schema; the queries use ALL_COLUMNS, which points at the
     * star projection rather than at this list.
     */
    public static final String[]  ALL_COLUMNS_FULL = {COLUMN_ID,
            COLUMN_MESSAGE,
            COLUMN_UNIT_NUMBER,
            COLUMN_UNIT_TYPE,
            COLUMN_LONGITUDE,
            COLUMN_LATITUDE,
            COLUMN_DATETIME_ACTUAL,
            COLUMN_ARRIVAL_TIME,
            COLUMN_IS_READ,
            COLUMN_REASON};
    public static final String[] ALL_COLUMNS = ALL_COLUMNS_HACK;


    /**
     * Owns the database file and its create and upgrade logic; closing it releases the open
     * handle.
     */
    private final MessageDatabaseHelper mDbHelper;
    /**
     * Null until open() and again after close(); every query method dereferences it directly.
     */
    private SQLiteDatabase mDatabase;


    /**
     * Maps the row the cursor currently points at without moving the cursor, so callers must
     * position it first. It returns null once the cursor is past the last row, which is how
     * getMessage reports a missing id. isRead is true for any nonzero stored value. When the
     * cursor has no reason column (index -1), the message text is reused as the reason.
     */
    public static StarcomNotification messageFromCursor(Cursor cursor){
        if(cursor.isAfterLast()) return null;
        StarcomNotification msg = new StarcomNotification();

        msg.message = cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE));
        msg.unitNumber = cursor.getLong(cursor.getColumnIndex(COLUMN_UNIT_NUMBER));
        msg.unitType = cursor.getInt(cursor.getColumnIndex(COLUMN_UNIT_TYPE));
        msg.longitude = cursor.getFloat(cursor.getColumnIndex(COLUMN_LONGITUDE));
        msg.latitude = cursor.getFloat(cursor.getColumnIndex(COLUMN_LATITUDE));
        msg.actualEpoch = cursor.getLong(cursor.getColumnIndex(COLUMN_DATETIME_ACTUAL));
        msg.arrivalEpoch = cursor.getLong(cursor.getColumnIndex(COLUMN_ARRIVAL_TIME));
        msg.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
        msg.isRead = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_READ)) != 0;
        int reasonIdx = cursor.getColumnIndex(COLUMN_REASON);
        if(reasonIdx != -1) {
            msg.reason = cursor.getString(reasonIdx);
        } else {
            msg.reason = msg.message;
        }

        return msg;
    }

    /**
     * Only builds the helper; the file is not opened or created until open().
     */
    public MessageDataSource(Context context){
        mDbHelper = new MessageDatabaseHelper(context);
        mDatabase = null;
    }

    /**
     * getWritableDatabase creates the table on first use, or runs onUpgrade when the stored
     * version is below 3, so every schema change happens inside this call.
     */
    public void open(){
        mDatabase  = mDbHelper.getWritableDatabase();
    }
    /**
     * Synchronized like insertMessage and getAllMessages, so the handle is not dropped while one
     * of those is running.
     */
    synchronized public void close(){
        mDatabase = null;
        mDbHelper.close();
    }

    /**
     * Writes one row and returns the new row id, or -1 when SQLite reports a failure. The arrival
     * time comes from the clock, not from the message, in whole seconds since the epoch:
     * 1,700,000,000,500 ms becomes 1,700,000,000.
     */
    synchronized public long insertMessage(StarcomNotification msg){
        ContentValues values;
        long arrivalTime = System.currentTimeMillis() / 1000L;

        values = new ContentValues();
        values.put(COLUMN_MESSAGE, msg.message);
        values.put(COLUMN_UNIT_NUMBER, msg.unitNumber);
        values.put(COLUMN_UNIT_TYPE,   msg.unitType);
        values.put(COLUMN_LATITUDE,    msg.latitude);
        values.put(COLUMN_LONGITUDE,   msg.longitude);
        values.put(COLUMN_DATETIME_ACTUAL,   msg.actualEpoch);
        values.put(COLUMN_ARRIVAL_TIME,  arrivalTime);
        values.put(COLUMN_IS_READ, msg.isRead);
        // An id of -1 leaves _id out so that autoincrement assigns one; any other id is inserted
        // as given, and the insert returns -1 if that id already exists.
        if(msg.id != -1)values.put(COLUMN_ID,   msg.id); // consider using CONFLICT_IGNORE

        // The reason column exists only from schema version 3, so it is written only when the open
        // database reports at least that version.
        if(mDatabase.getVersion() >= 3) {
            values.put(COLUMN_REASON, msg.reason);
        }

        return mDatabase.insert(TABLE, null, values);
    }

    /**
     * Reads the whole table into a list, newest actual event time first; an empty table yields an
     * empty list, never null.
     */
    synchronized public List<StarcomNotification> getAllMessages() {
        List<StarcomNotification> messages = new ArrayList<>();

        Cursor cursor = mDatabase.query(TABLE,
                ALL_COLUMNS, null, null, null, null, COLUMN_DATETIME_ACTUAL + " desc");
        // On an empty result the cursor is already after the last row, so the loop does not run.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            StarcomNotification msg = messageFromCursor(cursor);
            messages.add(msg);
            cursor.moveToNext();
        }

        cursor.close();

        return messages;
    }

    /**
     * Counts rows by the cursor size of a full-table query. getUnreadCount and getReadCount do the
     * same with read filtered to 0 or 1, so their sum equals this count only when every stored
     * read value is 0 or 1.
     */
    public int getMessageCount(){
        Cursor cursor = mDatabase.query(TABLE, ALL_COLUMNS, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getUnreadCount(){
        Cursor cursor = mDatabase.query(TABLE, ALL_COLUMNS, COLUMN_IS_READ + "=0", null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getReadCount(){
        Cursor cursor = mDatabase.query(TABLE, ALL_COLUMNS, COLUMN_IS_READ + "=1", null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns null for the -1 placeholder id, and also for an id with no row, the latter because
     * messageFromCursor sees an empty cursor.
     */
    public StarcomNotification getMessage(long id){
        if(id == -1)return null;

        // The backtick placeholders are replaced by the real names, giving SELECT * FROM messages
        // WHERE _id=?; with the id bound as an argument.
        String query = "SELECT * FROM `table` WHERE `id`=?;"
                .replace("`table`", TABLE)
                .replace("`id`", COLUMN_ID)
                ;

        String args[] = {String.valueOf(id)};

        Cursor cursor = mDatabase.rawQuery(query, args);
        cursor.moveToFirst();

        StarcomNotification msg = messageFromCursor(cursor);

        cursor.close();
        return msg;
    }

    /**
     * Returns the largest stored arrival time in seconds, or 0 when the table is empty.
     */
    public long getLastArrivalTime(){

        String queryTemplate = "SELECT `time` FROM `table` ORDER BY `time` DESC LIMIT 1";
        String query = queryTemplate
                .replace("`table`", TABLE)
                .replaceAll("`time`", COLUMN_ARRIVAL_TIME)
                ;


        Cursor cursor = mDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            cursor.close();
            return 0;
        }

        long arrivalTime = cursor.getInt(cursor.getColumnIndex(MessageDataSource.COLUMN_ARRIVAL_TIME));

        cursor.close();

        return arrivalTime;
    }

    /**
     * Returns the highest _id present, or -1 when the table is empty, matching the -1 used
     * elsewhere to mean no id.
     */
    public long getLastMessageId(){

        String queryTemplate = "SELECT `id` FROM `table` ORDER BY `id` DESC LIMIT 1";
        String query = queryTemplate
                .replace("`table`", TABLE)
                .replaceAll("`id`", COLUMN_ID)
                ;

        Cursor cursor = mDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            cursor.close();
            return -1;
        }

        long id = cursor.getLong(cursor.getColumnIndex(MessageDataSource.COLUMN_ID));

        cursor.close();

        return id;
    }


    /**
     * Deletes every row in one statement; the autoincrement counter is kept, so later ids continue
     * above the old ones.
     */
    public void clearAllMessages() {
        String queryTemplate = "DELETE FROM `table`";
        String query = queryTemplate
                .replace("`table`", TABLE)
                ;
        mDatabase.execSQL(query);
    }

    public void clearMessage(StarcomNotification msg) {
        clearMessage(msg.id);
    }
    /**
     * Deletes by primary key and logs how many rows were removed, 0 when the id was absent.
     */
    public void clearMessage(long msgId) {
        String whereClause = COLUMN_ID + "=?";
        String args[] = {String.valueOf(msgId)};

        int deleted = mDatabase.delete(TABLE, whereClause, args);
        Log.d(TAG, String.format("Deleted %d rows", deleted));
    }

    /**
     * Sets read to 1 on every row in a single statement.
     */
    public void markAllMessagesRead(){
        String queryTemplate = "UPDATE `table` SET `read`=1;";
        String query = queryTemplate
                .replace("`table`", TABLE)
                .replace("`read`", COLUMN_IS_READ)
                ;
        mDatabase.execSQL(query);
    }

    /**
     * Looks up the stored flag by msg.id rather than using msg.isRead; a missing row counts as
     * unread.
     */
    public boolean isMessageRead(StarcomNotification msg){
        String queryTemplate = "SELECT `read` FROM `table` WHERE `id`=?;";
        String query = queryTemplate
                .replace("`table`", TABLE)
                .replace("`read`", COLUMN_IS_READ)
                .replace("`id`", COLUMN_ID)
                ;

        Cursor cursor = mDatabase.rawQuery(query, new String[] { String.valueOf(msg.id) });
        cursor.moveToFirst();
        if(cursor.isAfterLast()){
            cursor.close();
            return false;
        }

        int value = cursor.getInt(cursor.getColumnIndex(MessageDataSource.COLUMN_IS_READ));
        cursor.close();

        return value != 0;
    }

    /**
     * Stores 1 or 0 for the given id through bound string arguments; no row changes when the id is
     * absent.
     */
    public void markMessageRead(StarcomNotification msg, boolean read){
        String queryTemplate = "UPDATE `table` SET `read`=? WHERE `id`=?;";
        String query = queryTemplate
                .replace("`table`", TABLE)
                .replace("`read`", COLUMN_IS_READ)
                .replace("`id`", COLUMN_ID)
                ;

        mDatabase.execSQL(query, new String[] {read ? "1" : "0", String.valueOf(msg.id)});
    }

    /**
     * Returns an open cursor, newest actual time first, which the caller must close; its rows can
     * be turned into objects with messageFromCursor.
     */
    public Cursor getAllCursor() {
        return mDatabase.query(
                TABLE,
                ALL_COLUMNS,
                null,
                null,
                null,
                null,
                COLUMN_DATETIME_ACTUAL + " desc");
    }



    /**
     * Creates and migrates the messages table. VERSION is passed to SQLiteOpenHelper, which calls
     * onCreate for a new file and onUpgrade when the file's stored version is lower.
     */
    public static class MessageDatabaseHelper extends SQLiteOpenHelper {

        private static final String TAG = "MessageDataSource";
        public static final int VERSION = 3;

        /**
         * Schema for new files, identical to DATABASE_CREATE_V3; a fresh install skips onUpgrade
         * and gets the read and reason columns directly.
         */
        public static final String DATABASE_CREATE = "create table "
                + TABLE
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_MESSAGE + " text not null, "
                + COLUMN_UNIT_NUMBER + " integer,"
                + COLUMN_UNIT_TYPE + " integer, "
                + COLUMN_LONGITUDE + " real, "
                + COLUMN_LATITUDE + " real, "
                + COLUMN_DATETIME_ACTUAL + " integer, "
                + COLUMN_ARRIVAL_TIME + " integer, "
                + COLUMN_IS_READ + " boolean DEFAULT 0, "
                + COLUMN_REASON + " TEXT NOT NULL DEFAULT '-' "
                + ");";

        /**
         * Version 1 layout, without the read and reason columns.
         */
        protected static final String DATABASE_CREATE_V1 = "create table "
                + TABLE
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_MESSAGE + " text not null, "
                + COLUMN_UNIT_NUMBER + " integer,"
                + COLUMN_UNIT_TYPE + " integer, "
                + COLUMN_LONGITUDE + " real, "
                + COLUMN_LATITUDE + " real, "
                + COLUMN_DATETIME_ACTUAL + " integer, "
                + COLUMN_ARRIVAL_TIME + " integer "
                + ");";

        /**
         * Version 2 layout, which adds read with a default of 0.
         */
        protected static final String DATABASE_CREATE_V2 = "create table "
                + TABLE
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_MESSAGE + " text not null, "
                + COLUMN_UNIT_NUMBER + " int,"
                + COLUMN_UNIT_TYPE + " integer, "
                + COLUMN_LONGITUDE + " real, "
                + COLUMN_LATITUDE + " real, "
                + COLUMN_DATETIME_ACTUAL + " integer, "
                + COLUMN_ARRIVAL_TIME + " integer, "
                + COLUMN_IS_READ + " boolean DEFAULT 0"
                + ");";

        protected static final String DATABASE_CREATE_V3 = "create table "
                + TABLE
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_MESSAGE + " text not null, "
                + COLUMN_UNIT_NUMBER + " integer,"
                + COLUMN_UNIT_TYPE + " integer, "
                + COLUMN_LONGITUDE + " real, "
                + COLUMN_LATITUDE + " real, "
                + COLUMN_DATETIME_ACTUAL + " integer, "
                + COLUMN_ARRIVAL_TIME + " integer, "
                + COLUMN_IS_READ + " boolean DEFAULT 0, "
                + COLUMN_REASON + " TEXT NOT NULL DEFAULT '-' "
                + ");";



        public MessageDatabaseHelper(Context context) {
            super(context, NAME, null, VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The cases fall through so that an old file runs every later step in order. From
            // version 1 it adds read and then reason; from version 2 it adds only reason; any
            // other version changes nothing.
            switch (oldVersion){
                case 1:
                    upgradeToVersion2(db);
                    /* NO BREAK */
                case 2:
                    upgradeToVersion3(db);
                default:
                    break;
            }
        }

        /**
         * Adds the read column with default 0, so every existing message starts out unread.
         */
        private void upgradeToVersion2(SQLiteDatabase db) {
            String queryTemplate = "ALTER TABLE `table` ADD COLUMN `is_read` INTEGER DEFAULT 0";
            String query = queryTemplate
                    .replace("`table`", TABLE)
                    .replace("`is_read`", COLUMN_IS_READ)
                ;

            db.execSQL(query);
        }
        /**
         * Adds reason with the default '-' and then derives a reason from each row's message text.
         */
        private void upgradeToVersion3(SQLiteDatabase db) {
            Log.d(TAG, "Upgrading DB to v3");

            // ADD 'reason' column
            String query = "ALTER TABLE `table` ADD COLUMN `reason` TEXT NOT NULL DEFAULT '-' "
                    .replace("`table`", TABLE)
                    .replace("`reason`", COLUMN_REASON)
                    ;

            db.execSQL(query);

            // Attempt to fill in the new columns
            query = "SELECT `id`, `message` FROM `table` WHERE `reason`='-'; "
                    .replace("`id`", COLUMN_ID)
                    .replace("`message`", COLUMN_MESSAGE)
                    .replace("`table`", TABLE)
                    .replace("`reason`", COLUMN_REASON);

            // Selects rows still holding the '-' default, which right after the ALTER is every
            // existing row.
            Cursor c = db.rawQuery(query,null);
            c.moveToFirst();

            while (!c.isAfterLast()) {
                int id = c.getInt(c.getColumnIndex(COLUMN_ID));
                String message  = c.getString(c.getColumnIndex(COLUMN_MESSAGE));

                String reason = null;
                // The reason is the text before the first " - ", or else the first 15 characters:
                // "Ignition On - Unit 5" gives "Ignition On", while "Low battery warning" gives
                // "Low battery war".
                int dashPos = message.indexOf(" - ");
                if(dashPos != -1)reason = message.substring(0, dashPos);
                else reason = message.substring(0, Math.min(15, message.length()));

                query = "UPDATE `table` SET `reason`=? WHERE `id`=?;"
                        .replace("`table`", TABLE)
                        .replace("`reason`", COLUMN_REASON)
                        .replace("`id`",     COLUMN_ID)
                ;

                db.execSQL(query, new String[] {reason, String.valueOf(id)});

                c.moveToNext();
            }

            c.close();

        }

    }
}
