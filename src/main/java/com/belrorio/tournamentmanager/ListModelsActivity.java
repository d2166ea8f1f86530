/*
 * Shows the stored models in a searchable list and turns a tapped model into a new template for
 * the group passed in by the launching intent. Loading always goes through createList, which
 * starts LoadList: onPreExecute shows a progress dialog, doInBackground queries ModelDAO for all
 * models or for the keyword, and onPostExecute swaps in a new adapter and toggles the empty view.
 * The fullList flag is set by the task and read by the back key, which either clears a search or
 * closes the screen. Long-click and the delete-all menu item remove models after a confirmation
 * dialog, and both DAOs are closed in onDestroy.
 */
package com.belrorio.tournamentmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.tournamentmanager.adapter.ListModelsAdapter;
import com.belrorio.tournamentmanager.dao.ModelDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Model;
import com.belrorio.tournamentmanager.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class ListModelsActivity extends AppCompatActivity implements ActivityDynamics,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {
    
    public static final String TAG = "ListModelsActivity";
    private Activity activity;
    /**
     * Key read by onNewIntent; any value other than -1 makes the activity reload its full list.
     */
    public static final String EXTRA_NEW_MODEL = "extra_key_new_model";
    
    public static final String EXTRA_MODEL = "model";
    
    private TemplateDAO mTemplateDao;
    private ModelDAO mModelDao;
    Resources res;
    
    private ListView lModels;
    private TextView tEmptyListModels;
    private View lEmptyListModels;
    private ProgressDialog pDialog;
    private ListModelsAdapter mAdapter;
    
    private List<Model> mListModels = new ArrayList<>();
    
    /**
     * Id taken from the last onNewIntent extras; -1 means none was given.
     */
    private long updatedModel = -1;
    
    private ImageButton bCancelText, bSearchModel;
    private EditText eSetText;
    
    private Toolbar tTopBar;
    
    /**
     * Group the created templates belong to; stays -1 when the launching intent has no extras.
     */
    private long mGroupId = -1;
    private String mGroupName = "";
    /**
     * Color given to every template created from a tapped model.
     */
    private String mGroupColor = "red";
    private int mListSize;
    private long mListIndex;
    
    /**
     * True while the list shows every model, false after a keyword search; decides what the back
     * key does.
     */
    private boolean fullList = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_models);
    
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
        activity = this;
        res = getResources();
    
        initViews();
    
        // The adapter is attached to the still empty list so the ListView has one before the first
        // load finishes.
        mAdapter = new ListModelsAdapter(activity, mListModels);
        lModels.setAdapter(mAdapter);
    
        mTemplateDao = new TemplateDAO(this);
        mModelDao = new ModelDAO(this);
    
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mGroupId = bundle.getLong("extra_key_selected_group_id", -1);
            mGroupName = bundle.getString("extra_key_selected_group_name", "");
            mGroupColor = bundle.getString("extra_key_selected_group_color", "red");
            mListSize = bundle.getInt("extra_list_size", 0);
            mListIndex = bundle.getLong("extra_list_index", 0);
        }
    
        // The first load has no keyword, so it shows every model.
        createList(null);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // An intent without this extra, or with -1, leaves the current list untouched.
            updatedModel = bundle.getLong(ListModelsActivity.EXTRA_NEW_MODEL, -1);
        
            if (updatedModel != -1) {
                createList(null);
            }
        }
    }
    
    public void createList(String keyword) {
        new LoadList(keyword).execute();
    }
    
    @Override
    public void onClick(View view) {
        // Both buttons branch on whether Globals.isValidValue accepts the typed text.
        String text = eSetText.getText().toString();
        int id = view.getId();
        if (id == R.id.bCancelText) {
            // Cancel works in two steps: the first press only clears the text, and a press on an
            // already empty field reloads the full list and hides the keyboard.
            if (Globals.isValidValue(text)) {
                eSetText.setText("");
            } else {
                createList(null);
                Globals.hideKeyboard(activity, eSetText);
            }
        } else if (id == R.id.bSearchModel) {
            // Searching with no usable text just moves focus to the field and opens the keyboard.
            if (Globals.isValidValue(text)) {
                createList(text);
            } else {
                eSetText.requestFocus();
                Globals.showKeyboard(activity, eSetText);
            }
        }
    }
    
    public void setProgressDialog(boolean show) {
        try {
            if (show) {
                // One dialog is reused across loads; it is not cancelable, so the list cannot be
                // touched while a load runs.
                if (pDialog == null) {
                    pDialog = new ProgressDialog(activity);
                }
            
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } else {
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void dismissProgressDialog() {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the DAOs are closed so no window is left attached to the
        // destroyed activity.
        dismissProgressDialog();
        releaseResources();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; onKeyDownAction chooses between leaving and undoing a
        // search.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public void onKeyDownAction() {
        // After a search, back reloads every model and clears the search text instead of closing
        // the screen.
        if (!fullList) {
            
            createList(null);
            eSetText.setText("");
        } else {
            finish();
        }
    }
    
    private void initViews() {
        lModels = findViewById(R.id.lModels);
        tEmptyListModels = findViewById(R.id.tEmptyListModels);
        lEmptyListModels = findViewById(R.id.lEmptyListModels);
    
        lModels.setOnItemClickListener(this);
        lModels.setOnItemLongClickListener(this);
    
        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);
        bSearchModel = findViewById(R.id.bSearchModel);
        bSearchModel.setOnClickListener(this);
        eSetText = findViewById(R.id.eSetText);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_list_models, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bundle stays empty; it is only handed to the add-model screen.
        Bundle extras = new Bundle();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.deleteAllModels) {
            showDialogConfirmation(new Runnable() {
                @Override
                public void run() {
                    deleteAllModels();
                }
            }, res.getString(R.string.delete_all), res.getString(R.string.delete_all_models_confirmation));
        } else if (itemId == R.id.addModel) {
            /* Open the add model screen */
            Globals.startGenericActivity(activity, extras, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddModelActivity.class);
        } else if (itemId == R.id.refreshModels) {
            // Refresh clears the search text and hides the keyboard, so the reload shows every
            // model.
            eSetText.setText("");
            Globals.hideKeyboard(activity, eSetText);
            createList(null);
        }
        
        // False is returned for every item, including the ones handled above.
        return false;
    }
    
    public void refreshList() {
        // A null or empty list shows the empty layout and hides the ListView; otherwise the
        // reverse.
        boolean empty = mListModels == null || mListModels.isEmpty();
        lEmptyListModels.setVisibility(empty ? View.VISIBLE : View.GONE);
        lModels.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
    
    public void restoreFullListContext() {
        // Only when the database holds no models is fullList forced back to true, so back then
        // closes the screen rather than reloading an empty search.
        if (mModelDao.getModelsCount() <= 0) {
            fullList = true;
        }
    }
    
    /**
     * Models Loading
     */
    class LoadList extends AsyncTask<Long, String, String> {
        /**
         * Null for a full load; otherwise the text passed to ModelDAO.getAllModels(keyword).
         */
        String keyword;
        
        /**
         * Leaves keyword null, which gives the same full load as createList(null).
         */
        public LoadList() {}
        
        public LoadList(String keyword) {
            this.keyword = keyword;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set to true up front; doInBackground turns it false only when a keyword search runs.
            fullList = true;
            setProgressDialog(true);
        }
        
        @Override
        protected String doInBackground(Long... args) {
            try {
                // The field is replaced by a new list, so the adapter keeps the old list, untouched
                // by this thread, until onPostExecute builds a new one. If the query throws, the
                // list stays empty and the empty view is shown.
                mListModels = new ArrayList<>();
                if (Globals.isValidValue(keyword)) {
                    mListModels = mModelDao.getAllModels(keyword);
                    fullList = false;
                } else {
                    mListModels = mModelDao.getAllModels();
                    fullList = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // A new adapter is built over the new list rather than updating the old one, on the UI
            // thread.
            mAdapter = new ListModelsAdapter(activity, mListModels);
            lModels.setAdapter(mAdapter);
            refreshList();
            // The progress dialog is closed only after the new list and empty view are in place.
            setProgressDialog(false);
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, final int position, final long id) {
        Model model = mAdapter.getItem(position);
        String modelName = model.getName();
        if (Globals.isValidValue(modelName)) {
            // templateExists gives -1 when the group has no template of this name; only then is
            // one created, so tapping an already added model does nothing and shows no toast.
            long templateId = mTemplateDao.templateExists(modelName, mGroupId);
            
            /* Check for duplicity */
            if (templateId == -1) {
                
                /* Create new template */
                mTemplateDao.createTemplate(modelName, "", mGroupColor,
                        0, 0, 0, 0, 1,
                        0, 0, 0L, "",
                        mGroupId, null);
                
                /* Update counter */
                int currCount = model.getCounter() + 1;
                // The raised counter is saved by model id and also set on the adapter item, so the
                // row updates without a reload.
                mModelDao.updateModel(currCount, model.getId());
                mAdapter.getItem(position).setCounter(currCount);
                
                /* Let the template listing know changes have been made */
                ListTemplatesActivity.dataChanged = true;
                
                // Marks the row as added to the group before the adapter redraws.
                mAdapter.getItem(position).setAdded(true);
                
                /* Update UI */
                mAdapter.notifyDataSetChanged();
                // The toast uses the group name from the intent, which is empty when none was
                // passed.
                Globals.showToastMessage(res.getString(R.string.added_to) + " " + mGroupName, activity);
            }
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, final long id) {
        // The model is taken at press time, so the dialog deletes that object even if the list
        // changes meanwhile.
        final Model clickedModel = mAdapter.getItem(position);
        showDialogConfirmation(new Runnable() {
            @Override
            public void run() {
                deleteModel(clickedModel);
            }
        }, res.getString(R.string.delete), clickedModel.getName());
        // Returning true consumes the long press, so onItemClick does not also add a template.
        return true;
    }
    
    private void deleteModel(Model model) {
        if (mModelDao != null) {
            mModelDao.deleteModel(model);
            // The deleted model is removed from the backing list, the empty view is updated, and
            // the adapter is then given the same list.
            mListModels.remove(model);
            refreshList();
            // Checked after the delete, so removing the last model resets fullList.
            restoreFullListContext();
            mAdapter.setItems(mListModels);
            mAdapter.notifyDataSetChanged();
            
            Toast.makeText(this, R.string.model_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }
    
    private void deleteAllModels() {
        // Nothing happens, not even the toast, when the list on screen is empty.
        if (mListModels != null && !mListModels.isEmpty()) {
            mModelDao.deleteAllModels();
            
            mListModels.clear();
            refreshList();
            restoreFullListContext();
            mAdapter.setItems(mListModels);
            mAdapter.notifyDataSetChanged();
            
            Toast.makeText(this, R.string.models_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void releaseResources() {
        // Called from onDestroy; both DAOs are closed together.
        mTemplateDao.close();
        mModelDao.close();
    }
    
    private void showDialogConfirmation(final Runnable runnable, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action runs before the dialog closes; a null action just closes it.
                if (runnable != null) {
                    runnable.run();
                }
                dialog.dismiss();
            }
        });
        // The "no" choice sits in the neutral slot and only dismisses the dialog.
        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
