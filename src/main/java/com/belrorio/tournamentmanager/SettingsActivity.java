/*
 * Copies the database file to a backup file in the app's external files directory, and back again.
 * Both buttons lead to onClick, which works out the two paths on each tap and hands the bytes to
 * copy. A restore first requires the backup to exist and to pass DBHelper.checkDbIsValid, and a
 * successful restore sets BackupHelper.dataChanged.
 */
package com.belrorio.tournamentmanager;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.tournamentmanager.dao.DBHelper;
import com.belrorio.tournamentmanager.util.BackupHelper;
import com.belrorio.tournamentmanager.util.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backs the database up to the app's own external files folder and restores it from there.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "SettingsActivity";
    /**
     * The database file name with ".backup" appended.
     */
    public static final String BACKUP_NAME = DBHelper.DATABASE_NAME + ".backup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);
        findViewById(R.id.bBackup).setOnClickListener(this);
        findViewById(R.id.bRestore).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        File database = getDatabasePath(DBHelper.DATABASE_NAME);
        // Backup and restore use the same path, so each new backup overwrites the previous one,
        // and a restore reads the most recent one.
        File backup = new File(getExternalFilesDir(null), BACKUP_NAME);
        if (view.getId() == R.id.bBackup) {
            boolean done = copy(database, backup);
            Globals.showToastMessage(getString(done ? R.string.backup_done : R.string.backup_failed), this);
        } else if (view.getId() == R.id.bRestore) {
            // Only a backup that matches the schema replaces the database; the home screen then
            // reopens its DAOs and reloads.
            boolean done = backup.exists() && DBHelper.checkDbIsValid(backup) && copy(backup, database);
            if (done) {
                BackupHelper.dataChanged = true;
            }
            Globals.showToastMessage(getString(done ? R.string.restore_done : R.string.restore_failed), this);
        }
    }

    private static boolean copy(File from, File to) {
        // Opening the output stream truncates the target, and try-with-resources closes both
        // streams on every exit.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
