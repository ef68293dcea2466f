/*
 * Keeps the app's data in one SQLite database with three tables: meta settings stored by name,
 * categories linked into a tree by their parent, and channels with a category and an active flag
 * that serves as the favorite mark. Every insert uses insertWithOnConflict with REPLACE, so
 * writing an id or meta name that already exists overwrites that row instead of failing. The
 * category and channel reads go through two private helpers, which query with an optional WHERE
 * clause and return the rows sorted by view_order.
 */
package com.talnovik.maaking.mediastar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database: a name to value meta table, the categories and the channels. A meta
 * name never set reads as the text "null".
 */
public class SysDB extends SQLiteOpenHelper {

    public SysDB(Context context) {
        // This is version 1 of the "sysdb" file, and onCreate runs only when the file does not
        // exist yet.
        super(context, "sysdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meta (name TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, image TEXT, view_order INTEGER, parent INTEGER)");
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, name TEXT, stream TEXT, image TEXT, category INTEGER, view_order INTEGER, active INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getMeta(String name) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE name = ?", new String[]{name});
        try {
            // The value is read before the finally block closes the cursor, so the returned string
            // does not depend on the cursor.
            return cursor.moveToFirst() ? cursor.getString(0) : "null";
        } finally {
            cursor.close();
        }
    }

    public void updateMeta(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // REPLACE makes this an upsert on the name primary key: storing "bg" twice leaves one row
        // that holds the second value.
        getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Empties the categories before an update inserts them again.
     */
    public void reNew() {
        // Only categories are cleared here; channels stay, and an insertChannel with the same id
        // overwrites them.
        getWritableDatabase().delete("categories", null, null);
    }

    public void insertCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put("id", category.ID);
        values.put("name", category.Name);
        values.put("image", category.Image);
        values.put("view_order", category.Order);
        values.put("parent", category.Parent);
        getWritableDatabase().insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertChannel(Channel channel) {
        ContentValues values = new ContentValues();
        values.put("id", channel.ID);
        values.put("name", channel.Name);
        values.put("stream", channel.Stream);
        values.put("image", channel.Image);
        values.put("category", channel.Category);
        values.put("view_order", channel.Order);
        values.put("active", channel.Active);
        getWritableDatabase().insertWithOnConflict("channels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Marks a channel as a favorite (Active 1) or unmarks it (Active 0).
     */
    public void setFavorite(int id, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("active", favorite ? 1 : 0);
        // An id with no matching row updates nothing and raises no error.
        getWritableDatabase().update("channels", values, "id = ?", new String[]{String.valueOf(id)});
    }

    public List<Category> getCategoriesByParent(int parent) {
        return categories("parent = ?", String.valueOf(parent));
    }

    public Category getCategory(int id) {
        List<Category> list = categories("id = ?", String.valueOf(id));
        // id is the primary key, so at most one row comes back; when none does, the result is
        // null.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Channel> getChannels() {
        // A null where clause with no arguments selects every channel.
        return channels(null);
    }

    public List<Channel> getChannelsByCategory(int category) {
        return channels("category = ?", String.valueOf(category));
    }

    public List<Channel> getFavoriteChannels() {
        // Both setFavorite and insertChannel write the active flag that this query reads.
        return channels("active = 1");
    }

    private List<Category> categories(String where, String... args) {
        List<Category> list = new ArrayList<Category>();
        Cursor cursor = getReadableDatabase().query("categories", new String[]{"id", "name", "image", "view_order", "parent"},
                where, args, null, null, "view_order");
        // The column indexes follow the projection array above, not the order of the columns in
        // the table.
        while (cursor.moveToNext())
            list.add(new Category(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4)));
        cursor.close();
        return list;
    }

    private List<Channel> channels(String where, String... args) {
        List<Channel> list = new ArrayList<Channel>();
        // The projection puts category before stream, unlike the table, and the Channel
        // constructor below reads its arguments in that same order: id, name, image, category,
        // stream, view_order, active.
        Cursor cursor = getReadableDatabase().query("channels", new String[]{"id", "name", "image", "category", "stream", "view_order", "active"},
                where, args, null, null, "view_order");
        while (cursor.moveToNext())
            list.add(new Channel(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                    cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
        cursor.close();
        return list;
    }
}
