/*
 * Stores and reads tournament games in the SQLite games table, where each row belongs to a group
 * through group_id and is placed by phase, pointer and position. Building a GameDAO opens a
 * writable database at once, and the other methods then insert, update, count, query or delete
 * rows on that connection. Every read that returns a Game goes through cursorToGame, which also
 * loads the game's Group through a GroupDAO, either the caller's or a new one. The two scores,
 * value_1 and value_2, drive the win counts and the search for the first unplayed game, and close
 * releases the helper and the database.
 */
package com.belrorio.tournamentmanager.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.model.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GameDAO {

    public static final String TAG = "GameDAO";

    // Database fields
    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;

    /**
     * Projection used by each full-row query here. cursorToGame looks up every one of these names,
     * so if a name is missing from a cursor the lookup throws and the mapping stops early.
     */
    public static String[] mAllColumns = {    //columnas de la tabla de datos
            "_id", "name", "description",
            "color", "completed", "locked",
            "min_value", "max_value", "increment_value",
            "value_1", "value_2", "start_value",
            "timestamp", "position", "icon", "confirmed",
            "team_1_id", "team_2_id", "phase", "pointer",
            "next_pointer", "group_id"
    };

    /**
     * Opens the database right away, so callers can use the other methods without calling open
     * first; a caught SQLException is only printed.
     */
    public GameDAO(Context pContext) {  //iniciar los datos
        this.mDbHelper = new DBHelper(pContext);
        this.mContext = pContext;

        try {
            this.open();
        } catch (SQLException pException) {
            pException.printStackTrace();
        }
    }

    public void open() throws SQLException {  //abre la base de datos para trabajar con ella
        this.mDatabase = this.mDbHelper.getWritableDatabase();
    }

    /**
     * Closes both the helper and the database handle; any later call needs open() to be run again
     * first.
     */
    public void close() {  //cierra la base de datos para acabar de trabajar con ella
        this.mDbHelper.close();
        this.mDatabase.close();
    }

    /**
     * Inserts the row and then reads it back by its new id, so the returned Game carries the id
     * that the database assigned.
     */
    public Game createGame(String pName, String pDescription, String pColor, int pCompleted,  //crea un juego nuevo en la base de datos
                           int pLocked, int pMinValue, int pMaxValue, int pIncrementValue, int pValue1,
                           int pValue2, int pStartValue, long pPosition, String pIcon, int pConfirmed,
                           long pTeam1Id, long pTeam2Id, int pPhase, int pPointer,
                           int pNextPointer, long pGroupId, GroupDAO pGroupDAO) {

        ContentValues mValues = new ContentValues();

        mValues.put("name", pName);
        mValues.put("description", pDescription);
        mValues.put("color", pColor);
        mValues.put("completed", pCompleted);
        mValues.put("locked", pLocked);
        mValues.put("min_value", pMinValue);
        mValues.put("max_value", pMaxValue);
        mValues.put("increment_value", pIncrementValue);
        // A non-zero start value overrides both scores. With pStartValue 5 and pValue1 2, value_1
        // is stored as 5; with pStartValue 0, the given 2 is kept.
        mValues.put("value_1", pStartValue == 0 ? pValue1 : pStartValue);
        mValues.put("value_2", pStartValue == 0 ? pValue2 : pStartValue);
        mValues.put("start_value", pStartValue);
        mValues.put("position", pPosition);
        mValues.put("icon", pIcon);
        mValues.put("confirmed", pConfirmed);
        mValues.put("team_1_id", pTeam1Id);
        mValues.put("team_2_id", pTeam2Id);
        mValues.put("phase", pPhase);
        mValues.put("pointer", pPointer);
        mValues.put("next_pointer", pNextPointer);
        mValues.put("group_id", pGroupId);

        // insert returns the new row id, or -1 if the insert fails. With -1 the query below finds
        // no row, and cursorToGame then returns null.
        long mInsertId = this.mDatabase.insert("games", null, mValues);  //insertamos la fila

        // Reading the row back also fills the timestamp column, which this insert never sets.
        Cursor mCursor = this.mDatabase.query("games", mAllColumns,
                "_id = " + mInsertId, null, null, null, null);
        mCursor.moveToFirst();

        // Cursor a objeto Juego
        Game mGame = this.cursorToGame(mCursor, pGroupDAO);

        mCursor.close();

        return mGame;
    }

    /**
     * Writes only the editable fields, so locked, confirmed, the team ids, phase, pointer,
     * next_pointer and timestamp keep their stored values. Returns the number of rows changed, so
     * 0 means no game has pId.
     */
    public int updateGame(String pName, String pDescription, String pColor, int pCompleted, //actualiza las propiedades de un juego
                          int pLocked, int pMinValue, int pMaxValue, int pIncrementValue, int pValue1, int pValue2,
                          int pStartValue, long pPosition, String pIcon, long pId, long pGroupId) {

        ContentValues mValues = new ContentValues();

        mValues.put("name", pName);
        mValues.put("description", pDescription);
        mValues.put("color", pColor);
        mValues.put("completed", pCompleted);
        mValues.put("min_value", pMinValue);
        mValues.put("max_value", pMaxValue);
        mValues.put("increment_value", pIncrementValue);
        mValues.put("value_1", pStartValue == 0 ? pValue1 : pStartValue);
        mValues.put("value_2", pStartValue == 0 ? pValue2 : pStartValue);
        mValues.put("start_value", pStartValue);
        mValues.put("position", pPosition);
        mValues.put("icon", pIcon);
        mValues.put("group_id", pGroupId);

        return this.mDatabase.update("games", mValues, "_id = ?",  //devuelve el numero de filas actualizadas
                new String[]{String.valueOf(pId)});
    }

    /**
     * pField is used as a column name, so it has to match a column of games. The row is stamped
     * with pTimestamp in the same update. Returns the number of rows changed.
     */
    public int updateGameValue(String pField, int pValue, long pTimestamp, long pGameId) {  //actualiza un campo del juego

        ContentValues mValues = new ContentValues();
        mValues.put(pField, pValue);
        mValues.put("timestamp", pTimestamp);

        return this.mDatabase.update("games", mValues, "_id = ?",
                new String[]{String.valueOf(pGameId)});
    }

    /**
     * pField is placed in the statement as a column name and pValue as a literal. Every game of
     * the group gets the same value; for example, completed with 0 marks the whole group as not
     * completed.
     */
    public void updateAllGames(int pValue, String pField, long pGroupId) {  //actualiza un campo en todos los juegos del grupo

        String mSelectQuery = "UPDATE games SET " + pField + " = " + String.valueOf(pValue) +
                " WHERE group_id = " + String.valueOf(pGroupId);

        this.mDatabase.execSQL(mSelectQuery);

    }

    /**
     * Picked for int values by overload resolution. It builds the same statement as the long
     * overload below and changes only the row whose _id is pGameId.
     */
    public void updateGame(int pValue, long pGameId, String pField) {

        String mSelectQuery = "UPDATE games SET " + pField + " = " + String.valueOf(pValue) +
                " WHERE _id = " + String.valueOf(pGameId);


        this.mDatabase.execSQL(mSelectQuery);
    }

    public void updateGame(long pValue, long pGameId, String pField) {

        String mSelectQuery = "UPDATE games SET " + pField + " = " + String.valueOf(pValue) +
                " WHERE _id = " + String.valueOf(pGameId);


        this.mDatabase.execSQL(mSelectQuery);
    }



    /**
     * Finds games by their slot rather than by id. Only rows of pGroupId whose phase and pointer
     * both match are changed; for example, phase 2 and pointer 1 in group 7 changes just that
     * slot's games.
     */
    public void updateGame(long pValue, int pPointer, int pPhase, String pField, long pGroupId) {

        String mSelectQuery = "UPDATE games SET " + pField + " = " + String.valueOf(pValue) +
                " WHERE group_id = " + String.valueOf(pGroupId) +
                " AND phase = " + String.valueOf(pPhase) +
                " AND pointer = " + String.valueOf(pPointer);


        this.mDatabase.execSQL(mSelectQuery);
    }

    /**
     * A null game does nothing; otherwise only the row with the game's id is removed.
     */
    public void deleteGame(Game pGame) {  //se elimina el juego
        if(pGame == null)
            return;

        long mId = pGame.getId();

        this.mDatabase.delete("games", "_id = " + mId, null);
    }

    public void deleteAllGames(long pGroupId) {  //se eliminan todos los juegos del grupo

        String mSelectQuery = "DELETE FROM games WHERE group_id = " + String.valueOf(pGroupId);

        this.mDatabase.execSQL(mSelectQuery);

    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds even for a group with no games, and
     * the result is then 0.
     */
    public int getGamesCount(long pGroupId) {  //cuenta los juegos del grupo

        String mSelectQuery = "SELECT COUNT(*) FROM games WHERE group_id = " + String.valueOf(pGroupId);

        Cursor mCursor = this.mDatabase.rawQuery(mSelectQuery, null);
        mCursor.moveToFirst();
        int mCount = mCursor.getInt(0);
        mCursor.close();

        return mCount;
    }

    /**
     * Counts games where value_1 is strictly greater than value_2. Ties such as 3-3 count for
     * neither getWins1 nor getWins2, so the two results can add up to less than getGamesCount.
     */
    public int getWins1(long pGroupId) {

        String mSelectQuery = "SELECT COUNT(*) FROM games WHERE group_id = " + String.valueOf(pGroupId) +
                " AND value_1 > value_2";

        Cursor mCursor = this.mDatabase.rawQuery(mSelectQuery, null);
        mCursor.moveToFirst();
        int mCount = mCursor.getInt(0);
        mCursor.close();

        return mCount;
    }

    /**
     * Counts games where value_2 is greater than value_1, the mirror of getWins1.
     */
    public int getWins2(long pGroupId) {

        String mSelectQuery = "SELECT COUNT(*) FROM games WHERE group_id = " + String.valueOf(pGroupId) +
                " AND value_2 > value_1";

        Cursor mCursor = this.mDatabase.rawQuery(mSelectQuery, null);
        mCursor.moveToFirst();
        int mCount = mCursor.getInt(0);
        mCursor.close();

        return mCount;
    }

    /**
     * Returns the games of one group and phase, sorted by position.
     */
    public List<Game> getGamesOfGroup(long pGroupId, int pPhase) {  //devuelve los juegos del grupo en una fase
        List<Game> mGames = new ArrayList<>();

        String[] mSelection = {String.valueOf(pGroupId), String.valueOf(pPhase)};

        Cursor mCursor = this.mDatabase.query("games", mAllColumns,
                "group_id = ? AND phase = ?", mSelection,
                null, null, "position");

        // A single GroupDAO serves all rows, so cursorToGame does not build a new one for each
        // game.
        GroupDAO mGroupDAO = new GroupDAO(this.mContext);

        mCursor.moveToFirst();

        // On an empty result isAfterLast is already true, so the loop is skipped and an empty list
        // comes back.
        while(!mCursor.isAfterLast()) {
            Game mGame = this.cursorToGame(mCursor, mGroupDAO);
            mGames.add(mGame);
            mCursor.moveToNext();
        }
        mCursor.close();

        return mGames;
    }

    /**
     * True when no row of the group has completed equal to 0, which includes a group with no games
     * at all.
     */
    public boolean isGamesReads(long pGroupId) {  //indica si no queda ningun juego sin completar en el grupo

        String mSelectQuery = "SELECT _id, completed FROM games" +
                " WHERE completed = 0" +
                " AND group_id = " + String.valueOf(pGroupId);

        Cursor mCursor = this.mDatabase.rawQuery(mSelectQuery, null);
        boolean mIsRead = !mCursor.moveToFirst() || mCursor.getCount() == 0;

        mCursor.close();

        return mIsRead;
    }

    /**
     * Returns -1 when no game in the group has that name. If several games share the name, the
     * first row returned is used, and the query asks for no order.
     */
    public long gameExists(String pName, long pGroupId) {  //devuelve el id del juego o -1 si no existe

        Cursor mCursor = this.mDatabase.query("games", new String[]{"_id"},
                "group_id = ? AND name = ?",
                new String[]{String.valueOf(pGroupId), pName}, null, null, null);

        long mIdResult = -1;

        if(mCursor.moveToFirst() && mCursor.getCount() != 0) {
            int mIndex = mCursor.getColumnIndexOrThrow("_id");
            mIdResult = mCursor.getLong(mIndex);
        }

        mCursor.close();
        return mIdResult;
    }

    /**
     * Same lookup by phase: -1 when the group has no game in pPhase, otherwise the id of the first
     * matching row.
     */
    public long gameExists(int pPhase, long pGroupId) {

        Cursor mCursor = this.mDatabase.query("games", new String[]{"_id"},
                "group_id = ? AND phase = ?",
                new String[]{String.valueOf(pGroupId), String.valueOf(pPhase)}, null, null, null);

        long mIdResult = -1;

        if(mCursor.moveToFirst() && mCursor.getCount() != 0) {
            int mIndex = mCursor.getColumnIndexOrThrow("_id");
            mIdResult = mCursor.getLong(mIndex);
        }

        mCursor.close();
        return mIdResult;
    }

    /**
     * Passes no GroupDAO, so cursorToGame creates one to load the group. When no row has pId, the
     * cursor count is 0 and null is returned.
     */
    public Game getGameById(long pId) {
        Cursor mCursor = this.mDatabase.query("games", mAllColumns,
                "_id = ?",
                new String[]{String.valueOf(pId)}, null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();

        Game mGame = this.cursorToGame(mCursor, null);

        mCursor.close();

        return mGame;
    }

    /**
     * When several games of the group share the phase, only the first row returned is mapped.
     */
    public Game getGameByPhase(int pPhase, long pGroupId, GroupDAO pGroupDAO) {  //devuelve el juego de la fase

        Cursor mCursor = this.mDatabase.query("games", mAllColumns,
                "group_id = ? AND phase = ?",
                new String[]{String.valueOf(pGroupId), String.valueOf(pPhase)}, null, null, null);
        if (mCursor != null)
            mCursor.moveToFirst();

        Game mGame = this.cursorToGame(mCursor, pGroupDAO);

        mCursor.close();

        return mGame;
    }

    /**
     * Treats equal scores as not yet played and returns the one with the lowest phase. For
     * example, with phase 2 at 3-1 and phase 3 at 0-0, the phase 3 game is returned. Any exception
     * is printed and null is returned.
     */
    public Game getFirstGameNotPlayed(long pGroupId, GroupDAO pGroupDAO) {

        Game mGame = null;

        try {

            String mSelectQuery = "SELECT * FROM games WHERE group_id = " + String.valueOf(pGroupId) +
                    " AND value_1 == value_2 ORDER BY phase LIMIT 1 ";

            Cursor mCursor = this.mDatabase.rawQuery(mSelectQuery, null);

            if (mCursor != null)
                mCursor.moveToFirst();

            mGame = this.cursorToGame(mCursor, pGroupDAO);

            mCursor.close();

        } catch (Exception pException){
            pException.printStackTrace();
        }

        return mGame;

    }

    /**
     * Convierte la fila actual del cursor en un juego.
     *
     * @param pCursor  cursor situado en la fila del juego
     * @param pGroupDAO  DAO para cargar el grupo; si es null se crea uno nuevo
     * @return el juego, o null si el cursor esta vacio
     */
    private Game cursorToGame(Cursor pCursor, GroupDAO pGroupDAO) {

        // Maps the row the cursor is currently on, so callers move the cursor first.
        // getColumnIndexOrThrow throws when a name is missing; the catch below then lets the Game
        // filled so far be returned.
        if(pCursor == null || pCursor.getCount() == 0)
            return null;

        Game mGame = new Game();

        try {

            int mIndex = pCursor.getColumnIndexOrThrow("_id");
            if(mIndex == -1)
                return null;
            mGame.setId(pCursor.getLong(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("name");
            if(mIndex != -1)
                mGame.setName(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("description");
            if(mIndex != -1)
                mGame.setDescription(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("color");
            if(mIndex != -1)
                mGame.setColor(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("completed");
            if(mIndex != -1)
                mGame.setCompleted(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("locked");
            if(mIndex != -1)
                mGame.setLocked(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("min_value");
            if(mIndex != -1)
                mGame.setMinValue(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("max_value");
            if(mIndex != -1)
                mGame.setMaxValue(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("increment_value");
            if(mIndex != -1)
                mGame.setIncrementValue(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("value_1");
            if(mIndex != -1)
                mGame.setValue1(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("value_2");
            if(mIndex != -1)
                mGame.setValue2(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("start_value");
            if(mIndex != -1)
                mGame.setStartValue(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("timestamp");
            if(mIndex != -1)
                mGame.setTimestamp(pCursor.getLong(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("position");
            // The position column is stored on the Game through setIndex.
            if(mIndex != -1)
                mGame.setIndex(pCursor.getLong(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("icon");
            if(mIndex != -1)
                mGame.setIcon(pCursor.getString(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("confirmed");
            if(mIndex != -1)
                mGame.setConfirmed(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("team_1_id");
            if(mIndex != -1)
                mGame.setTeam1Id(pCursor.getLong(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("team_2_id");
            if(mIndex != -1)
                mGame.setTeam2Id(pCursor.getLong(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("phase");
            if(mIndex != -1)
                mGame.setPhase(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("pointer");
            if(mIndex != -1)
                mGame.setPointer(pCursor.getInt(mIndex));

            mIndex = pCursor.getColumnIndexOrThrow("next_pointer");
            if(mIndex != -1)
                mGame.setNextPointer(pCursor.getInt(mIndex));

            // The group is loaded through the caller's GroupDAO when one is given, otherwise
            // through a new one. If no group has this id, the Game is returned with its group
            // unset.
            mIndex = pCursor.getColumnIndexOrThrow("group_id");
            if(mIndex != -1) {
                long mGroupId = pCursor.getLong(mIndex);

                Group mGroup;
                if(pGroupDAO == null)
                    mGroup = new GroupDAO(this.mContext).getGroupById(mGroupId);
                else
                    mGroup = pGroupDAO.getGroupById(mGroupId);
                if(mGroup != null)
                    mGame.setGroup(mGroup);
            } else
                return null;

        } catch (Exception pException) {
            // After a printed exception, the partly filled Game is still returned, not null.
            pException.printStackTrace();
        }

        return mGame;
    }

}
