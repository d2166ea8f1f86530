/*
 * Saves a model's name and description through ModelDAO. onCreate opens the DAO, reads the Model
 * extra, and fills the fields and title for either editing or adding. The save menu item runs
 * saveModel, which validates the name, checks for a duplicate, updates or creates the row, and
 * returns to the model list with its id. Up simply finishes without asking about unsaved text, and
 * the DAO is closed in onDestroy.
 */
package com.belrorio.tournamentmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.tournamentmanager.dao.ModelDAO;
import com.belrorio.tournamentmanager.model.Model;
import com.belrorio.tournamentmanager.util.Globals;

/**
 * Form that saves a new team name (model) or renames the one passed under "model".
 */
public class AddModelActivity extends AppCompatActivity implements ActivityDynamics {

    public static final String TAG = "AddModelActivity";
    private Activity activity;
    private Model mModel;
    private ModelDAO mModelDao;

    private EditText eName;
    private EditText eDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_model);
        Toolbar tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;
        mModelDao = new ModelDAO(this);
        eName = findViewById(R.id.eName);
        eDescription = findViewById(R.id.eDescription);

        // This is null when the screen is opened to add a model.
        mModel = (Model) getIntent().getSerializableExtra(ListModelsActivity.EXTRA_MODEL);
        if (mModel != null) {
            setTitle(R.string.edit_model);
            eName.setText(mModel.getName());
            eDescription.setText(mModel.getDescription());
        } else {
            setTitle(R.string.add_model);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_add_game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.saveGame) {
            saveModel();
        }
        return false;
    }

    /**
     * An empty name, or a name another model already has, is refused on the field.
     */
    private void saveModel() {
        String name = eName.getText().toString();
        String description = eDescription.getText().toString();
        // Validity is judged by Globals.isValidValue before any database call is made.
        if (!Globals.isValidValue(name)) {
            eName.setError(Globals.getStringFromResources(R.string.name_required, activity));
            return;
        }
        // -1 means no model has this name; any other value is the id of the model that does.
        long existingId = mModelDao.modelExists(name);
        // A match with the model being edited is allowed, so saving without renaming works: when
        // editing id 7, a name found at id 7 passes, while one found at id 9 fails.
        if (existingId != -1 && (mModel == null || existingId != mModel.getId())) {
            eName.setError(Globals.getStringFromResources(R.string.model_already_exists, activity));
            return;
        }

        long modelId;
        if (mModel != null) {
            modelId = mModel.getId();
            mModelDao.updateModel(name, description, modelId);
        } else {
            // A new model is created with 1 and the current time in milliseconds, and its id is
            // read from the returned Model.
            modelId = mModelDao.createModel(name, description, 1, System.currentTimeMillis()).getId();
        }

        Bundle bundle = new Bundle();
        // The list screen receives the saved id under EXTRA_NEW_MODEL.
        bundle.putLong(ListModelsActivity.EXTRA_NEW_MODEL, modelId);
        Globals.hideKeyboard(activity, eName);
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListModelsActivity.class);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void releaseResources() {
        mModelDao.close();
    }
}
