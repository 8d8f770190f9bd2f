package ru.telrenor.exhibition.event.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.telrenor.exhibition.event.model.AnnounceInfo;
import ru.telrenor.exhibition.event.model.ChatInfo;
import ru.telrenor.exhibition.event.model.ReportNote;

/**
 * Local SQLite storage: read news, read chat messages, own report notes, and messages
 * (announces under their id, server pushes under (int)(push_id * 50000)) with their read flag.
 */
public class DbHelper {

    static final String DB_NAME = "event.db";
    static final int DB_VERSION = 1;

    static final String TABLE_NOTES = "notes";
    static final String TABLE_READ_NEWS = "read_news";
    static final String TABLE_CHATS = "chats";
    static final String TABLE_MESSAGES = "messages";

    static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NOTES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "report_id INTEGER, title TEXT, body TEXT, date TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_READ_NEWS + " (news_id INTEGER PRIMARY KEY)");
            db.execSQL("CREATE TABLE " + TABLE_CHATS + " (chat_id INTEGER PRIMARY KEY, read_ids TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (id INTEGER PRIMARY KEY, type TEXT, date TEXT, "
                    + "title TEXT, text TEXT, url TEXT, data TEXT, priority TEXT, is_read INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static OpenHelper mHelper = null;
    private static Context mHelperContext = null;

    /** One open helper per application instance. */
    static synchronized SQLiteDatabase getDb(Context context) {
        Context appContext = context.getApplicationContext();
        if (mHelper == null || mHelperContext != appContext) {
            if (mHelper != null) {
                mHelper.close();
            }
            mHelper = new OpenHelper(appContext);
            mHelperContext = appContext;
        }
        return mHelper.getWritableDatabase();
    }

    // ----- read news (and feedback, under the same ids)

    public static ArrayList<Integer> getReadNews(Context context) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Cursor c = getDb(context).query(TABLE_READ_NEWS, new String[]{"news_id"}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public static void markNewsRead(Context context, int newsId) {
        ContentValues values = new ContentValues();
        values.put("news_id", newsId);
        getDb(context).insertWithOnConflict(TABLE_READ_NEWS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // ----- chats

    /**
     * Stores readMessageIds as the chat's read messages, replacing the ones stored before.
     */
    public static void storeChat(Context context, ChatInfo chat, ArrayList<Integer> readMessageIds) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chat.id);
        values.put("read_ids", TextUtils.join(",", readMessageIds));
        getDb(context).insertWithOnConflict(TABLE_CHATS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks the chat's messages stored as read.
     */
    public static void readChat(Context context, ChatInfo chat) {
        Cursor c = getDb(context).query(TABLE_CHATS, new String[]{"read_ids"}, "chat_id = ?",
                new String[]{String.valueOf(chat.id)}, null, null, null);
        String readIds = null;
        try {
            if (c.moveToFirst()) {
                readIds = c.getString(0);
            }
        } finally {
            c.close();
        }
        chat.markRead(readIds);
    }

    // ----- own notes

    static final String NOTE_COLUMNS = "id, report_id, title, body, date";

    /**
     * whereClause is appended to the SELECT as it is, e.g. " WHERE report_id IN (1, 2)".
     */
    public static List<ReportNote> getOwnNotes(Context context, String whereClause) {
        Cursor c = getDb(context).rawQuery("SELECT " + NOTE_COLUMNS + " FROM " + TABLE_NOTES + whereClause, null);
        return readNotes(c);
    }

    /** The report's note, or null when there is none. */
    public static ReportNote getNoteByReportId(Context context, int reportId) {
        Cursor c = getDb(context).rawQuery("SELECT " + NOTE_COLUMNS + " FROM " + TABLE_NOTES
                + " WHERE report_id = ? ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(reportId)});
        List<ReportNote> notes = readNotes(c);
        return notes.isEmpty() ? null : notes.get(0);
    }

    private static List<ReportNote> readNotes(Cursor c) {
        List<ReportNote> notes = new ArrayList<ReportNote>();
        try {
            while (c.moveToNext()) {
                ReportNote note = new ReportNote();
                note.id = c.getInt(0);
                note.report_id = c.getInt(1);
                note.title = c.getString(2);
                note.body = c.getString(3);
                note.date = c.getString(4);
                notes.add(note);
            }
        } finally {
            c.close();
        }
        return notes;
    }

    /** The note's date, "yyyy-MM-dd HH:mm" as Utils.parseDateTimeMinute reads it. */
    private static String noteDate() {
        return new SimpleDateFormat(Utils.DATE_TIME_MINUTE_FORMAT).format(new Date());
    }

    public static void createOwnNote(Context context, String title, String body, int reportId) {
        ContentValues values = new ContentValues();
        values.put("report_id", reportId);
        values.put("title", title);
        values.put("body", body);
        values.put("date", noteDate());
        getDb(context).insert(TABLE_NOTES, null, values);
    }

    public static void updateOwnNote(Context context, int noteId, String title, String body) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("body", body);
        values.put("date", noteDate());
        getDb(context).update(TABLE_NOTES, values, "id = ?", new String[]{String.valueOf(noteId)});
    }

    public static void deleteNotes(Context context, ArrayList<Integer> noteIds) {
        SQLiteDatabase db = getDb(context);
        db.beginTransaction();
        try {
            for (Integer id : noteIds) {
                db.delete(TABLE_NOTES, "id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ----- messages

    /**
     * Inserts or updates each announce by id. A known message keeps its read flag; a new one is
     * unread.
     */
    public static void storeMessages(Context context, ArrayList<AnnounceInfo> messages) {
        SQLiteDatabase db = getDb(context);
        db.beginTransaction();
        try {
            for (AnnounceInfo info : messages) {
                ContentValues values = new ContentValues();
                values.put("type", info.type);
                values.put("date", info.date);
                values.put("title", info.title);
                values.put("text", info.text);
                values.put("url", info.url);
                values.put("data", info.data);
                values.put("priority", info.priority);
                storeMessage(db, info.id, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores each server push as a message under (int)(push_id * 50000), the id the popups look
     * up: type is data.alert_type, title the push's title, text data.text, url the push's url or
     * else data.url, date the push's date or else the time it is first stored, and data the whole
     * push as JSON. A known message keeps its read flag and first date.
     */
    public static void storeNotificationsAsMessages(Context context, JSONArray pushes) {
        SQLiteDatabase db = getDb(context);
        db.beginTransaction();
        try {
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject push = pushes.optJSONObject(i);
                if (push == null) {
                    continue;
                }
                JSONObject payload = push.optJSONObject("data");
                if (payload == null) {
                    payload = new JSONObject();
                }
                ContentValues values = new ContentValues();
                values.put("type", payload.optString("alert_type"));
                values.put("title", push.optString("title"));
                values.put("text", payload.optString("text"));
                values.put("url", push.has("url") ? push.optString("url") : payload.optString("url", null));
                values.put("data", push.toString());
                values.put("priority", push.optString("priority", null));
                if (push.has("date")) {
                    values.put("date", push.optString("date"));
                }
                storeMessage(db, (int) (push.optLong("push_id") * 50000), values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates the message with this id, or inserts it unread, dated now if values has no date.
     */
    private static void storeMessage(SQLiteDatabase db, int id, ContentValues values) {
        if (db.update(TABLE_MESSAGES, values, "id = ?", new String[]{String.valueOf(id)}) > 0) {
            return;
        }
        values.put("id", id);
        values.put("is_read", 0);
        if (!values.containsKey("date")) {
            values.put("date", Utils.formatCurrentTime());
        }
        db.insert(TABLE_MESSAGES, null, values);
    }

    /** The message with this id, or null. */
    public static AnnounceInfo findMessage(Context context, int id) {
        List<AnnounceInfo> found = readMessages(getDb(context).query(TABLE_MESSAGES, MESSAGE_COLUMNS,
                "id = ?", new String[]{String.valueOf(id)}, null, null, null));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every stored message, newest first. */
    public static ArrayList<AnnounceInfo> getMessages(Context context) {
        return readMessages(getDb(context).query(TABLE_MESSAGES, MESSAGE_COLUMNS,
                null, null, null, null, "date DESC, id DESC"));
    }

    static final String[] MESSAGE_COLUMNS = new String[]{"id", "type", "date", "title", "text", "url", "data",
            "priority", "is_read"};

    private static ArrayList<AnnounceInfo> readMessages(Cursor c) {
        ArrayList<AnnounceInfo> messages = new ArrayList<AnnounceInfo>();
        try {
            while (c.moveToNext()) {
                AnnounceInfo info = new AnnounceInfo();
                info.id = c.getInt(0);
                info.type = c.getString(1);
                info.date = c.getString(2);
                info.title = c.getString(3);
                info.text = c.getString(4);
                info.url = c.getString(5);
                info.data = c.getString(6);
                info.priority = c.getString(7);
                info.isUnread = c.getInt(8) == 0;
                messages.add(info);
            }
        } finally {
            c.close();
        }
        return messages;
    }

    /** readFlag 1 marks the message read, 0 unread. */
    public static void markMessageRead(Context context, int msgId, int readFlag) {
        ContentValues values = new ContentValues();
        values.put("is_read", readFlag);
        getDb(context).update(TABLE_MESSAGES, values, "id = ?", new String[]{String.valueOf(msgId)});
    }

    public static int countUnreadMessages(Context context) {
        return (int) DatabaseUtils.queryNumEntries(getDb(context), TABLE_MESSAGES, "is_read = 0");
    }

    // ----- logout

    /** Deletes everything stored here. */
    public static void clearEverything(Context context) {
        SQLiteDatabase db = getDb(context);
        db.delete(TABLE_NOTES, null, null);
        db.delete(TABLE_READ_NEWS, null, null);
        db.delete(TABLE_CHATS, null, null);
        db.delete(TABLE_MESSAGES, null, null);
    }
}
