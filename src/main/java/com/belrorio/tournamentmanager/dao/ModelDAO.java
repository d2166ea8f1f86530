/*
 * Stores and reads Model rows in the SQLite "models" table, using a writable database from
 * DBHelper that the constructor opens and close() releases. createModel first trims the table to
 * 1000 rows by deleting the oldest timestamps, then inserts and reads the new row back so the
 * caller gets its generated id. createNewModel either inserts a new name or refreshes the
 * timestamp of an existing row with that name. Every read path turns rows into objects through
 * cursorToModel, and every method assumes open() has run.
 */
package com.belrorio.tournamentmanager.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.tournamentmanager.model.Model;
import com.belrorio.tournamentmanager.util.Globals;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ModelDAO {
    public static final String TAG = "ModelDAO";

    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;

    /**
     * Column list for the full-row queries; cursorToModel looks up each of these names, so a
     * column added here needs a matching read there.
     */
    public static String[] mAllColumns = { "_id",
            "name",
            "description",
            "counter",
            "timestamp"
    };


    /**
     * Opens the database right away so the DAO is usable once built; an SQLException is only
     * printed, and mDatabase then stays null.
     */
    public ModelDAO(Context context) {
        mDbHelper = new DBHelper(context);
        mContext = context;

        try {
            open();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * After this, open() must run again before any other method, since they all use mDatabase
     * directly.
     */
    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    // CRUD

    public Model createModel(String name, String description, int counter, long timestamp) {
        // Keep at most 1000 models, dropping the oldest ones first
        int modelsCount = getModelsCount() + 1;
        // The count includes the row about to be inserted: with 1000 rows stored, modelsCount is
        // 1001, one oldest row is deleted, and the table ends at 1000 after the insert.
        if (modelsCount > 1000) {
            deleteFirstNModels(modelsCount - 1000);
        }

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("counter", counter);
        values.put("timestamp", timestamp);

        long id = mDatabase.insert("models", null, values);
        // Reads the inserted row back by its new id so the returned Model carries the database id
        // and the stored values.
        Cursor cursor = mDatabase.query("models", mAllColumns, "_id = " + id, null, null, null, null);

        cursor.moveToFirst();
        Model model = cursorToModel(cursor);
        cursor.close();

        return model;
    }

    /**
     * Sets the timestamp to now on every rename, which moves the row later in the oldest-first
     * trimming order.
     */
    public int updateModel(String name, String description, long id) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("timestamp", System.currentTimeMillis());

        return mDatabase.update("models", values, "_id = ?", new String[] {String.valueOf(id)});
    }

    public void deleteModel(Model model) {
        if (model == null)
            return;
        long id = model.getId();
        mDatabase.delete("models", "_id = " + String.valueOf(id), null);
    }

    public void deleteAllModels() {
        mDatabase.execSQL("DELETE FROM models");
    }

    /**
     * Removes the count rows with the smallest timestamps; rows with equal timestamps are picked
     * in whatever order SQLite returns them.
     */
    public void deleteFirstNModels(int count) {
        String query = "DELETE FROM models WHERE _id IN (SELECT _id"
                + " FROM models" +
                " ORDER BY timestamp ASC  LIMIT " + String.valueOf(count) + ")";

        mDatabase.execSQL(query);
    }

    public List<Model> getAllModels() {
        List<Model> models = new ArrayList<>();

        // Sorted by name ignoring case, so "alpha" comes before "Beta".
        Cursor cursor = mDatabase.query("models",
                mAllColumns, null, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Model model = cursorToModel(cursor);
            models.add(model);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return models;
    }


    public List<Model> getAllModels(String searchQuery) {
        List<Model> models = new ArrayList<>();

        // Only _id and name are selected, and the search text is wrapped in % wildcards, so "ab"
        // matches "Cabin"; SQLite's LIKE ignores ASCII case by default.
        Cursor cursor = mDatabase.query("models",
                new String[] { "_id", "name" },
                "name LIKE ?",
                new String[] { "%" + searchQuery + "%" },
                null, null,  "name COLLATE NOCASE",
                null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // This cursor has no description column, so cursorToModel's lookup of it throws inside
            // its try block; these models carry only id and name.
            Model model = cursorToModel(cursor);
            models.add(model);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return models;
    }

    /**
     * Names come back in the same case-insensitive order as getAllModels(String); when nothing
     * matches, the result is a zero-length array.
     */
    public String[] getAllModelsSuggestions(String searchQuery) {
        List<Model> models = getAllModels(searchQuery);

        String[] modelsNamesArray = new String[models.size()];

        int i = 0;
        for (Model t : models) {
            modelsNamesArray[i++] = t.getName();
        }

        return modelsNamesArray;
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst succeeds here, and an empty table
     * gives 0.
     */
    public int getModelsCount() {
        String countQuery = "SELECT COUNT(*) FROM models";
        Cursor cursor = mDatabase.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }


    /**
     * Returns the _id of the first row whose name equals the argument exactly, or -1 when no row
     * matches.
     */
    public long modelExists(String name) {

        Cursor cursor = mDatabase.query("models", new String[]{"_id"},
                "name = ?", new String[]{ name }, null, null, null);

        long modelId = -1;
        if (cursor.moveToFirst()) {
            if (cursor.getCount() != 0) {
                modelId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
        }
        cursor.close();

        return modelId;
    }

    /**
     * Writes only the timestamp, marking the row as used now so the next oldest-first trim skips
     * it.
     */
    public int updateModel(int counter, long modelId) {
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());

        return mDatabase.update("models", values, "_id = ?", new String[]{String.valueOf(modelId)});
    }

    /**
     * Names that Globals.isValidValue rejects are ignored. A new name is inserted with an empty
     * description; an existing name only gets its timestamp refreshed.
     */
    public void createNewModel(String name, String description, int counter) {
        if (!Globals.isValidValue(name)) return;

        long modelId = modelExists(name);

        if (modelId == -1) {
            createModel(name, "", counter, System.currentTimeMillis());
        }
        else {
            updateModel(1, modelId);
        }
    }

    /**
     * Returns null for a null or empty cursor. getColumnIndexOrThrow throws
     * IllegalArgumentException for a column the cursor lacks; the catch below prints it, keeps the
     * fields already read and still returns the partly filled model.
     */
    private Model cursorToModel(Cursor cursor) {
        Model model;

        if (cursor == null || cursor.getCount() == 0) return null;
        else {
            model = new Model();

            try {
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                if (idIndex != -1) model.setId(cursor.getLong(idIndex));
                else return null;

                int nameIndex = cursor.getColumnIndexOrThrow("name");
                if (nameIndex != -1) model.setName(cursor.getString(nameIndex));

                int descriptionIndex = cursor.getColumnIndexOrThrow("description");
                if (descriptionIndex != -1) model.setDescription(cursor.getString(descriptionIndex));

                int counterIndex = cursor.getColumnIndexOrThrow("counter");
                if (counterIndex != -1) model.setCounter(cursor.getInt(counterIndex));

                int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
                if (timestampIndex != -1) model.setTimestamp(cursor.getLong(timestampIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return model;
        }
    }
}
