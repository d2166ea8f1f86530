/*
 * Manages the groups table and keeps the games and templates tables in step when groups are
 * removed. The constructor opens a writable database through DBHelper, and every other method
 * works on that connection. Each read maps a row to a Group in cursorToGroup, and GameDAO calls
 * getGroupById to attach a group to each game it loads. Deletions remove the matching games and
 * templates before the group rows themselves.
 */
package com.belrorio.tournamentmanager.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.tournamentmanager.model.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupDAO {

    public static final String TAG = "GroupDAO";

    // Database fields
    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;



    /**
     * generated is read back here but is never written by createGroup or by the full updateGroup;
     * only the single-field update methods can set it.
     */
    public static String[] mAllColumns = {
            "_id", "name", "increment_value",
            "description", "color", "position",
            "icon",
            "generated"
    };

    /**
     * Opens the database during construction, so the instance can be used at once; a caught
     * SQLException is only printed.
     */
    public GroupDAO(Context pContext) {
        this.mContext = pContext;

        this.mDbHelper = new DBHelper(pContext);
        try {
            this.open();
        } catch (SQLException pException) {
            pException.printStackTrace();
        }
    }

    public void open() throws SQLException {
        this.mDatabase = this.mDbHelper.getWritableDatabase();
    }

    public void close() {
        this.mDbHelper.close();
        this.mDatabase.close();
    }

    /**
     * Inserts the group, then reads it back by its new id. If the insert fails, the id is -1, no
     * row is found and null is returned.
     */
    public Group createGroup(String pName, int pIncrementValue, String pDescription, String pColor, long pPosition, String pIcon){

        ContentValues mValues = new ContentValues();
        mValues.put("name", pName);
        mValues.put("increment_value", pIncrementValue);
        mValues.put("description", pDescription);
        mValues.put("color", pColor);
        mValues.put("position", pPosition);
        mValues.put("icon", pIcon);


        long mInsertId = this.mDatabase.insert("groups", null, mValues);

        Cursor mCursor = this.mDatabase.query("groups", mAllColumns,
                "_id = " + mInsertId, null, null, null, null);
        mCursor.moveToFirst();

        // Cursor a objeto Group
        Group mGroup = this.cursorToGroup(mCursor);

        mCursor.close();

        return mGroup;
    }

    /**
     * Has no WHERE clause, so every group gets the value; pField is placed in the statement as a
     * column name.
     */
    public void updateAllGroups(int pValue, String pField) {

        String mSelectQuery = "UPDATE groups SET " + pField + " = " + String.valueOf(pValue);

        this.mDatabase.execSQL(mSelectQuery);
    }

    /**
     * Picked for int values by overload resolution; it changes only the group whose _id is
     * pGroupId.
     */
    public void updateGroup(int pValue, long pGroupId, String pField) {

        String mSelectQuery = "UPDATE groups SET " + pField + " = " + String.valueOf(pValue) +
                " WHERE _id = " + String.valueOf(pGroupId);


        this.mDatabase.execSQL(mSelectQuery);

    }

    public void updateGroup(long pValue, long pGroupId, String pField) {

        String mSelectQuery = "UPDATE groups SET " + pField + " = " + String.valueOf(pValue) +
                " WHERE _id = " + String.valueOf(pGroupId);


        this.mDatabase.execSQL(mSelectQuery);
    }

    /**
     * @brief Function to update entry.
     */

    public int updateGroup(String pName, int pIncrementValue, String pDescription, String pColor, long pPosition, long pGroupId, String pIcon){
        // Leaves generated untouched. Returns the number of rows changed, so 0 means no group has
        // pGroupId.
        ContentValues mValues = new ContentValues();

        mValues.put("name", pName);
        mValues.put("increment_value", pIncrementValue);
        mValues.put("description", pDescription);
        mValues.put("color", pColor);
        mValues.put("position", pPosition);
        mValues.put("icon", pIcon);

        // updating row
        return this.mDatabase.update("groups", mValues, "_id = ?",
                new String[] { String.valueOf(pGroupId) });
    }

    /**
     * A null group does nothing. Otherwise its games and templates are deleted first, so no game
     * or template is left pointing at a group that is gone.
     */
    public void deleteGroup(Group pGroup) {

        if(pGroup == null)
            return;

        long mId = pGroup.getId();

        //Borramos todos las tablas donde exista referencia a dicho grupo
        String mSelectQuery = "DELETE FROM games WHERE group_id = " + String.valueOf(mId);

        this.mDatabase.execSQL(mSelectQuery);

        //Borramos todos las tablas donde exista referencia a dicho grupo
        mSelectQuery = "DELETE FROM templates WHERE group_id = " + String.valueOf(mId);

        this.mDatabase.execSQL(mSelectQuery);

        // The group row is removed last, after its games and templates.
        this.mDatabase.delete("groups", "_id = " + mId, null);
    }

    /**
     * Empties games, then templates, then groups, following the same child-before-parent order as
     * deleteGroup.
     */
    public void deleteAllGroups() {
        //Borramos todos los juegos
        String mSelectQuery = "DELETE FROM games";

        this.mDatabase.execSQL(mSelectQuery);

        //Borramos todas las plantillas
        mSelectQuery = "DELETE FROM templates";

        this.mDatabase.execSQL(mSelectQuery);

        this.mDatabase.execSQL("DELETE FROM groups");
    }

    /**
     * A null group gives 0 without running a query.
     */
    public int getTemplatesCount(Group pGroup) {

        if(pGroup == null)
            return 0;

        String mSelectQuery = "SELECT COUNT(*) FROM templates WHERE group_id = " + pGroup.getId();

        Cursor mCursor = this.mDatabase.rawQuery(mSelectQuery, null);
        mCursor.moveToFirst();
        int mCount = mCursor.getInt(0);
        mCursor.close();

        return mCount;
    }

    /**
     * Returns every group sorted by position. The query selects all columns, so cursorToGroup
     * finds each one by name, and an empty table gives an empty list.
     */
    public List<Group> getAllGroups() {
        List<Group> mGroups = new ArrayList<>();

        Cursor mCursor = this.mDatabase.rawQuery("SELECT * FROM groups ORDER BY position", null);

        if(mCursor != null) {
            mCursor.moveToFirst();

            while (!mCursor.isAfterLast()) {
                Group mGroup = cursorToGroup(mCursor);
                mGroups.add(mGroup);
                mCursor.moveToNext();
            }

            mCursor.close();
        }

        return mGroups;
    }

    /**
     * Returns null when no group has pId, because cursorToGroup sees a cursor count of 0.
     */
    public Group getGroupById(long pId) {

        Cursor mCursor = this.mDatabase.query("groups", mAllColumns,
                "_id = ?", new String[]{String.valueOf(pId)}, null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();

        Group mGroup = this.cursorToGroup(mCursor);

        mCursor.close();

        return mGroup;
    }

    /**
     * Matches the name across all groups and returns the first matching id, or -1 when no group
     * has that name.
     */
    public long groupExists(String pName) {

        Cursor mCursor = this.mDatabase.query("groups", new String[]{"_id"},
                "name = ?", new String[]{pName}, null, null, null);

        long mIdResult = -1;

        if(mCursor.moveToFirst() && mCursor.getCount() != 0) {
            int mIndex = mCursor.getColumnIndexOrThrow("_id");
            mIdResult = mCursor.getLong(mIndex);
        }

        mCursor.close();
        return mIdResult;
    }

    /**
     * Maps the cursor's current row, so callers move it first, and returns null for an empty
     * cursor. A name missing from the cursor makes getColumnIndexOrThrow throw, which the catch
     * handles.
     */
    protected Group cursorToGroup(Cursor pCursor) {

        if(pCursor == null || pCursor.getCount() == 0)
            return null;

        Group mGroup = new Group();

        try {

            int mIndex = pCursor.getColumnIndexOrThrow("_id");
            if(mIndex == -1)
                return null;
            mGroup.setId(pCursor.getLong(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("name");
            if(mIndex != -1)
                mGroup.setName(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("increment_value");
            if(mIndex != -1)
                mGroup.setIncrementValue(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("description");
            if(mIndex != -1)
                mGroup.setDescription(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("color");
            if(mIndex != -1)
                mGroup.setColor(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("position");
            if(mIndex != -1)
                mGroup.setIndex(pCursor.getLong(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("icon");
            if(mIndex != -1)
                mGroup.setIcon(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("generated");
            if(mIndex != -1)
                mGroup.setGenerated(pCursor.getInt(mIndex));

        } catch (Exception pException) {
            // After a printed exception, the Group filled up to that point is still returned.
            pException.printStackTrace();
        }

        return mGroup;
    }
}
