/*
 * Stores Template rows in the SQLite "templates" table, each tied to a group through group_id,
 * using a writable database from DBHelper that the constructor opens. Callers insert, update and
 * delete templates, change single columns, and query per-group aggregates such as count, highest
 * and lowest value, and the rank of a value. Rows become Template objects through
 * cursorToTemplate, which also loads the owning Group through a GroupDAO. List and copy methods
 * pass one GroupDAO along for all rows, while single lookups let cursorToTemplate create its own
 * from mContext.
 */
package com.belrorio.tournamentmanager.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.tournamentmanager.model.Group;
import com.belrorio.tournamentmanager.model.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TemplateDAO {
    public static final String TAG = "TemplateDAO";

    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    /**
     * Kept so GroupDAO instances can be created when a template's group has to be loaded.
     */
    private Context mContext;

    /**
     * Column list for the full-row queries; it must match what cursorToTemplate reads, and the
     * "position" column is exposed on Template as its index.
     */
    public static String[] mAllColumns = {  "_id",
            "name",
            "description",
            "color",
            "completed",
            "locked",
            "min_value",
            "max_value",
            "increment_value",
            "value",
            "start_value",
            "timestamp",
            "position",
            "icon",
            "group_id"
    };

    /**
     * Opens the database right away; an SQLException is only printed, and mDatabase then stays
     * null.
     */
    public TemplateDAO(Context context) {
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
     * After this, open() must run again before any other method uses mDatabase.
     */
    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    // CRUD

    public Template createTemplate(String name, String description, String color, int completed, int locked,
                                   int minValue, int maxValue, int incrementValue, int value, int startValue, long position, String icon, long groupId, GroupDAO groupDAO) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("color", color);
        values.put("completed", completed);
        values.put("locked", locked);
        values.put("min_value", minValue);
        values.put("max_value", maxValue);
        values.put("increment_value", incrementValue);
        // A nonzero start value overrides the given value: startValue 5 with value 2 stores 5,
        // while startValue 0 with value 7 stores 7.
        values.put("value", startValue != 0 ? startValue : value);
        values.put("start_value", startValue);
        values.put("position", position);
        values.put("icon", icon);
        values.put("group_id", groupId);

        long id = mDatabase.insert("templates", null, values);
        // Reads the inserted row back so the returned Template has its generated id and its Group
        // loaded through the passed GroupDAO.
        Cursor cursor = mDatabase.query("templates", mAllColumns, "_id = " + id, null, null, null, null);

        cursor.moveToFirst();
        Template template = cursorToTemplate(cursor, groupDAO);
        cursor.close();

        return template;
    }

    /**
     * Overwrites every editable column and stores value as given, without the start-value rule of
     * createTemplate; timestamp is left unchanged.
     */
    public int updateTemplate(String name, String description, String color, int completed, int locked,
                              int minValue, int maxValue, int incrementValue, int value, int startValue, long position, String icon, long id, long groupId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("description", description);
        values.put("color", color);
        values.put("completed", completed);
        values.put("locked", locked);
        values.put("min_value", minValue);
        values.put("max_value", maxValue);
        values.put("increment_value", incrementValue);
        values.put("value", value);
        values.put("start_value", startValue);
        values.put("position", position);
        values.put("icon", icon);
        values.put("group_id", groupId);

        return mDatabase.update("templates", values, "_id = ?", new String[] {String.valueOf(id)});
    }

    /**
     * Changes only the current value and its timestamp; start_value keeps what it had.
     */
    public int updateTemplateValue(int value, long timestamp, long templateId) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("timestamp", timestamp);

        return mDatabase.update("templates", values, "_id = ?", new String[] {String.valueOf(templateId)});
    }

    /**
     * Clears both value and start_value, so a later copy through createTemplatesCopy keeps value 0
     * instead of bringing back an earlier start value.
     */
    public int setTemplateValueToZero(long timestamp, long templateId) {
        ContentValues values = new ContentValues();
        values.put("value", 0);
        values.put("start_value", 0);
        values.put("timestamp", timestamp);

        return mDatabase.update("templates", values, "_id = ?", new String[] {String.valueOf(templateId)});
    }

    /**
     * Sets one integer column to the same value for every template in the group; column is placed
     * into the SQL as a name and must be a templates column.
     */
    public void updateAllTemplates(int value, String column, long groupId) {
        String query = "UPDATE templates SET " + column + " = " + String.valueOf(value) + " WHERE group_id = " + String.valueOf(groupId);
        mDatabase.execSQL(query);
    }

    /**
     * Single-row version for int values; the long overload below is the same apart from its value
     * type, and Java chooses between them by the argument's static type.
     */
    public void updateTemplate(int value, long id, String column) {
        String query = "UPDATE templates SET " + column + " = " + String.valueOf(value) + " WHERE _id = " + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    public void updateTemplate(long value, long id, String column) {
        String query = "UPDATE templates SET " + column + " = " + String.valueOf(value) + " WHERE _id = " + String.valueOf(id);
        mDatabase.execSQL(query);
    }

    public void deleteTemplate(Template template) {
        if (template == null)
            return;
        long id = template.getId();
        mDatabase.delete("templates", "_id = " + String.valueOf(id), null);
    }

    /**
     * Only templates of this group are deleted; other groups keep theirs.
     */
    public void deleteAllTemplates(long groupId) {
        String query = "DELETE FROM templates WHERE group_id = " + String.valueOf(groupId);
        mDatabase.execSQL(query);
    }

    /**
     * COUNT always returns one row, so an empty group gives 0.
     */
    public int getTemplatesCount(long groupId) {
        String countQuery = "SELECT COUNT(*) FROM templates WHERE group_id = " + String.valueOf(groupId);
        Cursor cursor = mDatabase.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    public int getMaxTemplateValue(long groupId) {
        String query = "SELECT MAX(value) FROM templates WHERE group_id = " + String.valueOf(groupId);
        Cursor cursor = mDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        int max = cursor.getInt(0);
        cursor.close();

        return max;
    }

    public int getMinTemplateValue(long groupId) {
        String query = "SELECT MIN(value) FROM templates"
                + " WHERE group_id = " + String.valueOf(groupId);

        Cursor cursor = mDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        int min = cursor.getInt(0);
        cursor.close();

        return min;
    }

    public List<Template> getTemplatesOfGroup(long groupId) {
        List<Template> templates = new ArrayList<>();

        // Highest value first, with ties ordered by name, so the list order agrees with the rank
        // that getTemplatePosition gives, where tied values share a rank.
        Cursor cursor = mDatabase.query("templates",
                mAllColumns, "group_id = ?",
                new String[] {String.valueOf(groupId)}, null, null,
                "value DESC, name");

        // One GroupDAO serves every row of the cursor, so cursorToTemplate does not build one per
        // row.
        GroupDAO groupDAO = new GroupDAO(mContext);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Template template = cursorToTemplate(cursor, groupDAO);
            templates.add(template);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return templates;
    }

    /**
     * Null or empty input does nothing. Each copy keeps name, colour, limits and position but gets
     * newGroupId; because createTemplate lets a nonzero start value win, a template with value 12
     * and startValue 3 is copied with value 3.
     */
    public void createTemplatesCopy(List<Template> oldTemplates, long newGroupId, GroupDAO groupDAO) {
        if (oldTemplates == null || oldTemplates.isEmpty()) return;

        for (Template t : oldTemplates) {
            createTemplate(t.getName(), t.getDescription(), t.getColor(), t.getCompleted(),
                    t.getLocked(), t.getMinValue(), t.getMaxValue(), t.getIncrementValue(), t.getValue(), t.getStartValue(), t.getIndex(), t.getIcon(), newGroupId, groupDAO);
        }

    }

    /**
     * Returns true when no template in the group has completed = 0, which includes a group with no
     * templates at all.
     */
    public boolean isTemplatesReads(long groupId) {
        String query = "SELECT _id, completed FROM templates"
                + " WHERE completed = 0 AND group_id = " + groupId;

        Cursor cursor = mDatabase.rawQuery(query, null);
        boolean isAllRead = !cursor.moveToFirst() || cursor.getCount() == 0;
        cursor.close();

        return isAllRead;
    }

    /**
     * The name match is limited to one group, so the same name in another group is not found;
     * returns the first matching _id or -1.
     */
    public long templateExists(String name, long groupId) {

        Cursor cursor = mDatabase.query("templates", new String[]{"_id"},
                "group_id = ? AND name = ?", new String[]{ String.valueOf(groupId), name }, null, null, null);

        long templateId = -1;

        if (cursor.moveToFirst()) {
            if (cursor.getCount() != 0) {
                templateId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            }
        }
        cursor.close();

        return templateId;
    }

    /**
     * Passes null as the GroupDAO so cursorToTemplate creates one from mContext; an unknown id
     * gives an empty cursor and a null result.
     */
    public Template getTemplateById(long templateId) {

        Cursor cursor = mDatabase.query("templates",
                mAllColumns,
                "_id = ?", new String[]{ String.valueOf(templateId) }, null, null, null);

        if(cursor != null){
            cursor.moveToFirst();
        }

        Template template = cursorToTemplate(cursor, null);
        cursor.close();

        return template;
    }

    /**
     * Counts the distinct values strictly greater than value, which gives a zero-based dense rank:
     * with values 10, 10, 8 and 5, value 8 gives 1 and value 5 gives 2, so tied templates share a
     * position. The inner ORDER BY does not change the count.
     */
    public int getTemplatePosition(int value, long groupId) {
        String query = "SELECT COUNT(*) FROM (SELECT DISTINCT(value) FROM templates WHERE "
                + "group_id = " + String.valueOf(groupId)
                + " ORDER BY value DESC) WHERE value > " + String.valueOf(value);

        Cursor cursor = mDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        int position = cursor.getInt(0);
        cursor.close();

        return position;
    }

    /**
     * Returns null for a null or empty cursor. A column the cursor lacks makes
     * getColumnIndexOrThrow throw; the catch prints it, and the template filled so far is
     * returned.
     */
    private Template cursorToTemplate(Cursor cursor, GroupDAO groupDAO) {
        Template template;
        if (cursor == null || cursor.getCount() == 0) return null;
        else {
            template = new Template();

            try {
                int idIndex = cursor.getColumnIndexOrThrow("_id");
                if (idIndex != -1) template.setId(cursor.getLong(idIndex));
                else return null;

                int nameIndex = cursor.getColumnIndexOrThrow("name");
                if (nameIndex != -1) template.setName(cursor.getString(nameIndex));

                int descriptionIndex = cursor.getColumnIndexOrThrow("description");
                if (descriptionIndex != -1) template.setDescription(cursor.getString(descriptionIndex));

                int colorIndex = cursor.getColumnIndexOrThrow("color");
                if (colorIndex != -1) template.setColor(cursor.getString(colorIndex));

                int completedIndex = cursor.getColumnIndexOrThrow("completed");
                if (completedIndex != -1) template.setCompleted(cursor.getInt(completedIndex));

                int lockedIndex = cursor.getColumnIndexOrThrow("locked");
                if (lockedIndex != -1) template.setLocked(cursor.getInt(lockedIndex));

                int minValueIndex = cursor.getColumnIndexOrThrow("min_value");
                if (minValueIndex != -1) template.setMinValue(cursor.getInt(minValueIndex));

                int maxValueIndex = cursor.getColumnIndexOrThrow("max_value");
                if (maxValueIndex != -1) template.setMaxValue(cursor.getInt(maxValueIndex));

                int incrementValueIndex = cursor.getColumnIndexOrThrow("increment_value");
                if (incrementValueIndex != -1) template.setIncrementValue(cursor.getInt(incrementValueIndex));

                int valueIndex = cursor.getColumnIndexOrThrow("value");
                if (valueIndex != -1) template.setValue(cursor.getInt(valueIndex));

                int startValueIndex = cursor.getColumnIndexOrThrow("start_value");
                if (startValueIndex != -1) template.setStartValue(cursor.getInt(startValueIndex));

                int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
                if (timestampIndex != -1) template.setTimestamp(cursor.getLong(timestampIndex));

                int positionIndex = cursor.getColumnIndexOrThrow("position");
                if (positionIndex != -1) template.setIndex(cursor.getLong(positionIndex));

                int iconIndex = cursor.getColumnIndexOrThrow("icon");
                if (iconIndex != -1) template.setIcon(cursor.getString(iconIndex));

                int groupIdIndex = cursor.getColumnIndexOrThrow("group_id");
                if (groupIdIndex != -1) {
                    long groupId = cursor.getLong(groupIdIndex);

                    // Creates a GroupDAO only when the caller supplied none.
                    if (groupDAO == null) groupDAO = new GroupDAO(mContext);

                    Group group = groupDAO.getGroupById(groupId);
                    // A group_id with no matching group leaves the template without a group
                    // instead of failing.
                    if (group != null) {
                        template.setGroup(group);
                    }

                }
                else return null;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return template;
        }

    }
}
