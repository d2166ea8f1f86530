/*
 * Defines the SQLite schema of the app database and opens that database through SQLiteOpenHelper.
 * The string constants name four tables (groups, templates, models and games) and their columns.
 * The CREATE statements are built from these constants and run by onCreate when the database does
 * not yet exist. checkDbIsValid pairs the same table names with each DAO's column list to decide
 * whether a given database file has exactly this layout; it opens the file read-only and closes it
 * before returning. onConfigure turns off write-ahead logging on each connection the helper opens,
 * and onUpgrade only logs.
 */
package com.belrorio.tournamentmanager.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.tournamentmanager.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

	private Context mContext;
	public static final String TAG = "DBHelper";

	/**
	 * File name of the database inside the app's database directory.
	 */
	public static final String DATABASE_NAME = "tournament.manager";

	public static final String TABLE_GROUPS = "groups";
	/**
	 * Every table's key column is "_id", the name Android's CursorAdapter expects for row ids.
	 */
	public static final String COLUMN_GROUP_ID = "_id";
	public static final String COLUMN_GROUP_NAME = "name";
	public static final String COLUMN_GROUP_DESCRIPTION = "description";
	public static final String COLUMN_GROUP_ICON = "icon";
	public static final String COLUMN_GROUP_COLOR = "color";
	public static final String COLUMN_GROUP_INCREMENT_VALUE = "increment_value";
	/**
	 * The index constants of groups, templates and games all map to the same column name
	 * "position".
	 */
	public static final String COLUMN_GROUP_INDEX = "position";
	public static final String COLUMN_GROUP_GENERATED = "generated";

	public static final String TABLE_TEMPLATES = "templates";
	public static final String COLUMN_TEMPLATE_ID = "_id";
	public static final String COLUMN_TEMPLATE_NAME = "name";
	public static final String COLUMN_TEMPLATE_DESCRIPTION = "description";
	public static final String COLUMN_TEMPLATE_COLOR = "color";
	public static final String COLUMN_TEMPLATE_COMPLETED = "completed";
	public static final String COLUMN_TEMPLATE_LOCKED = "locked";
	public static final String COLUMN_TEMPLATE_MIN_VALUE = "min_value";
	public static final String COLUMN_TEMPLATE_MAX_VALUE = "max_value";
	public static final String COLUMN_TEMPLATE_INCREMENT_VALUE = "increment_value";
	public static final String COLUMN_TEMPLATE_VALUE = "value";
	public static final String COLUMN_TEMPLATE_START_VALUE = "start_value";
	public static final String COLUMN_TEMPLATE_TIMESTAMP = "timestamp";
	public static final String COLUMN_TEMPLATE_INDEX = "position";
	public static final String COLUMN_TEMPLATE_ICON = "icon";
	/**
	 * Links a template to a groups row by its _id; the schema declares no foreign key, so the link
	 * holds only as long as the writing code keeps it.
	 */
	public static final String COLUMN_TEMPLATE_GROUP_ID = "group_id";

    public static final String TABLE_MODELS = "models";
    public static final String COLUMN_MODEL_ID = "_id";
    public static final String COLUMN_MODEL_NAME = "name";
    public static final String COLUMN_MODEL_DESCRIPTION = "description";
    public static final String COLUMN_MODEL_TIMESTAMP = "timestamp";
    public static final String COLUMN_MODEL_COUNTER = "counter";

    public static final String TABLE_GAMES = "games";
    public static final String COLUMN_GAME_ID = "_id";
    public static final String COLUMN_GAME_NAME = "name";
    public static final String COLUMN_GAME_DESCRIPTION = "description";
    public static final String COLUMN_GAME_COLOR = "color";
    public static final String COLUMN_GAME_COMPLETED = "completed";
    public static final String COLUMN_GAME_LOCKED = "locked";
    public static final String COLUMN_GAME_MIN_VALUE = "min_value";
    public static final String COLUMN_GAME_MAX_VALUE = "max_value";
    public static final String COLUMN_GAME_INCREMENT_VALUE = "increment_value";
    public static final String COLUMN_GAME_VALUE_1 = "value_1";
    public static final String COLUMN_GAME_VALUE_2 = "value_2";
    public static final String COLUMN_GAME_START_VALUE = "start_value";
    public static final String COLUMN_GAME_TIMESTAMP = "timestamp";
    public static final String COLUMN_GAME_INDEX = "position";
    public static final String COLUMN_GAME_ICON = "icon";
    public static final String COLUMN_GAME_CONFIRMED = "confirmed";
    public static final String COLUMN_GAME_TEAM_1_ID = "team_1_id";
    public static final String COLUMN_GAME_TEAM_2_ID = "team_2_id";
    public static final String COLUMN_GAME_PHASE = "phase";
    public static final String COLUMN_GAME_POINTER = "pointer";
    public static final String COLUMN_GAME_NEXT_POINTER = "next_pointer";
    public static final String COLUMN_GAME_GROUP_ID = "group_id";

	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file, and a higher value
	 * here makes it call onUpgrade on the next open.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    public DBHelper(Context context, String name,
                    SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Returns true only when the file opens and each of the four tables has exactly its DAO's
     * columns, with none missing and none extra. Any exception, for example from a file that is
     * not a database or lacks one of the tables, is printed and turns into false. Example: a games
     * table with an extra column "score" passes the first loop but fails the second, so the method
     * returns false.
     */
    public static boolean checkDbIsValid(File file) {
        SQLiteDatabase sqLiteDatabase = null;
        Cursor c = null;
        try {
            // The DAO column arrays are the reference here, so a column added to a CREATE
            // statement must also be added to its DAO's mAllColumns; otherwise files this app
            // created fail the check.
            List<Table> tables = new ArrayList<>();
            tables.add(new Table(TABLE_GROUPS, GroupDAO.mAllColumns));
            tables.add(new Table(TABLE_TEMPLATES, TemplateDAO.mAllColumns));
            tables.add(new Table(TABLE_MODELS, ModelDAO.mAllColumns));
            tables.add(new Table(TABLE_GAMES, GameDAO.mAllColumns));

            // Opened read-only, so the check never writes to the file it inspects.
            sqLiteDatabase = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            for (Table table : tables) {
                // Passing null for the columns selects all of them, so getColumnNames below lists
                // the table's real columns; distinct=true makes the query SELECT DISTINCT *.
                c = sqLiteDatabase.query(true, table.getName(), null, null, null, null, null, null, null);
                for (String col : table.getColumns()) {
                    // A required column that is absent throws here, which ends in the catch,
                    // closes the cursor and the database, and returns false.
                    c.getColumnIndexOrThrow(col);
                }

                // Reverse direction: every column present in the file must be one the DAO lists.
                for (String col : c.getColumnNames()) {
                    if (!Arrays.asList(table.getColumns()).contains(col)) {
                        // Both handles are closed here because this early return skips the close
                        // calls further down.
                        c.close();
                        sqLiteDatabase.close();
                        return false;
                    }
                }
                c.close();
            }
            sqLiteDatabase.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (c != null) c.close();
            if (sqLiteDatabase != null) sqLiteDatabase.close();
        }
        return false;
    }

    /**
     * The _id columns use AUTOINCREMENT, so SQLite does not reuse the id of a deleted row.
     */
    private static final String SQL_CREATE_TABLE_GROUPS = "CREATE TABLE " + TABLE_GROUPS +
		"(" + COLUMN_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_GROUP_NAME + " TEXT NOT NULL, " +
			COLUMN_GROUP_INCREMENT_VALUE + " INTEGER NOT NULL DEFAULT 1, " +
			COLUMN_GROUP_DESCRIPTION + " TEXT NOT NULL, " +
			COLUMN_GROUP_COLOR + " TEXT NOT NULL, " +
			COLUMN_GROUP_INDEX + " INTEGER DEFAULT 0, " +
			COLUMN_GROUP_ICON + " TEXT NOT NULL, " +
			COLUMN_GROUP_GENERATED + " INTEGER NOT NULL DEFAULT 0 " +
		");";

	/**
	 * group_id has no default, so each insert must supply it; min_value, max_value, value,
	 * start_value and timestamp default to 0, and increment_value defaults to 1.
	 */
	private static final String SQL_CREATE_TABLE_TEMPLATES = "CREATE TABLE " + TABLE_TEMPLATES +
		"(" + COLUMN_TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_TEMPLATE_NAME + " TEXT NOT NULL, " +
			COLUMN_TEMPLATE_DESCRIPTION + " TEXT NOT NULL, " +
			COLUMN_TEMPLATE_COLOR + " TEXT NOT NULL, " +
			COLUMN_TEMPLATE_COMPLETED + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_TEMPLATE_LOCKED + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_TEMPLATE_MIN_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_TEMPLATE_MAX_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_TEMPLATE_INCREMENT_VALUE + " INTEGER NOT NULL DEFAULT 1, " +
			COLUMN_TEMPLATE_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_TEMPLATE_START_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMN_TEMPLATE_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMN_TEMPLATE_INDEX + " INTEGER DEFAULT 0, " +
			COLUMN_TEMPLATE_ICON + " TEXT NOT NULL, " +
			COLUMN_TEMPLATE_GROUP_ID + " INTEGER NOT NULL " +
		");";

    /**
     * Unlike most columns in the other tables, counter and timestamp here accept NULL; they take 1
     * and 0 only when an insert leaves them out.
     */
    private static final String SQL_CREATE_TABLE_MODELS = "CREATE TABLE " + TABLE_MODELS +
            "(" + COLUMN_MODEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_MODEL_NAME + " TEXT NOT NULL, " +
            COLUMN_MODEL_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_MODEL_COUNTER + " INTEGER DEFAULT 1, " +
            COLUMN_MODEL_TIMESTAMP + " INTEGER DEFAULT 0 " +
            ");";

    /**
     * team_1_id, team_2_id and group_id are NOT NULL with no default, so an insert that omits any
     * of them fails; phase, pointer and next_pointer start at -1.
     */
    private static final String SQL_CREATE_TABLE_GAMES = "CREATE TABLE " + TABLE_GAMES +
            "(" + COLUMN_GAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_GAME_NAME + " TEXT NOT NULL, " +
            COLUMN_GAME_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_GAME_COLOR + " TEXT NOT NULL, " +
            COLUMN_GAME_COMPLETED + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_LOCKED + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_MIN_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_MAX_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_INCREMENT_VALUE + " INTEGER NOT NULL DEFAULT 1, " +
            COLUMN_GAME_VALUE_1 + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_VALUE_2 + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_START_VALUE + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_INDEX + " INTEGER DEFAULT 0, " +
            COLUMN_GAME_ICON + " TEXT NOT NULL, " +
            COLUMN_GAME_CONFIRMED + " INTEGER NOT NULL DEFAULT 0, " +
            COLUMN_GAME_TEAM_1_ID + " INTEGER NOT NULL, "+
            COLUMN_GAME_TEAM_2_ID + " INTEGER NOT NULL, "+
            COLUMN_GAME_PHASE + " INTEGER NOT NULL DEFAULT -1, " +
            COLUMN_GAME_POINTER + " INTEGER NOT NULL DEFAULT -1, " +
            COLUMN_GAME_NEXT_POINTER + " INTEGER NOT NULL DEFAULT -1, " +
            COLUMN_GAME_GROUP_ID + " INTEGER NOT NULL " +
            ");";

	/**
	 * Runs only when the database file is first created. SQLiteOpenHelper wraps this call in a
	 * transaction, so if one statement fails, none of the four tables is kept.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE_GROUPS);
		db.execSQL(SQL_CREATE_TABLE_TEMPLATES);
        db.execSQL(SQL_CREATE_TABLE_MODELS);
        db.execSQL(SQL_CREATE_TABLE_GAMES);
	}

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.disableWriteAheadLogging();
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG,
				"Upgrading the database from version " + oldVersion + " to " + newVersion);
	}
}
