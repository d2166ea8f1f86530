/*
 * Shows the templates of one group, chosen through intent extras, and lets the user add, edit,
 * delete, reset and adjust their counter values, or turn them into a knockout bracket of games.
 * The group id from the extras drives createList, which loads templates through TemplateDAO into
 * mListTemplates and a fresh ListTemplatesAdapter. Row actions arrive as broadcasts carrying a
 * POSITION extra; the inner Receiver maps them to helpers that write through the DAO and then
 * patch the in-memory list before notifying the adapter. The static flags dataChanged and
 * selectionContext are shared with other screens and across instances. releaseResources, run from
 * onDestroy, unregisters the receiver and closes the four DAOs, so no DAO call may follow it.
 */
package com.belrorio.tournamentmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belrorio.tournamentmanager.adapter.ListTemplatesAdapter;
import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.dao.ModelDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.AdsHelper;
import com.belrorio.tournamentmanager.util.CounterHelper;
import com.belrorio.tournamentmanager.util.Globals;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ActivityDynamics through releaseResources, and acts as the click listener for the
 * four image buttons wired in initViews.
 */
public class ListTemplatesActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener
{
    public static final String TAG = "ListTemplatesActivity";
    public static final String EXTRA_TEMPLATE = "template";

    public static final String EXTRA_SELECTED_GROUP_ID = "extra_key_selected_group_id";
    public static final String EXTRA_SELECTED_GROUP_NAME = "extra_key_selected_group_name";
    public static final String EXTRA_SELECTED_GROUP_COLOR = "extra_key_selected_group_color";
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    public static final String EXTRA_NEW_TEMPLATE = "extra_key_new_template";
    public static final String EXTRA_LIST_POSITION = "extra_list_position";
    /**
     * Static so it can be raised without a reference to this activity; onResume rebuilds the list
     * when it is true, and createList always resets it to false.
     */
    public static boolean dataChanged;
    /**
     * While true, the back key ends selection mode instead of closing the screen, and delete-all
     * removes only the selected templates; releaseSelectionContext is the only shown place that
     * clears it.
     */
    public static boolean selectionContext;

    /**
     * Holds the id read from EXTRA_NEW_TEMPLATE in onNewIntent; -1 means none arrived, and any
     * other value triggers a reload.
     */
    private long updatedTemplate;
    /**
     * -1 means no group; in that case createList loads nothing and the list stays as it was.
     */
    private long mGroupId;
    private String mGroupName = "";
    /**
     * Used as the color of templates created from the quick-add field, and forwarded to the
     * models, add-template and games screens.
     */
    private String mGroupColor = "red";

    private ListTemplatesAdapter mAdapter;
    /**
     * Positions carried by broadcasts index this list in onValueChanged and
     * setTemplateValueToZero, while Receiver reads the adapter item at the same position, so both
     * must keep the same order.
     */
    private List<Template> mListTemplates;

    private AutoCompleteTextView eSetText;
    private TextView tEmptyListTemplates;

    private BroadcastReceiver notificationReceiver;

    private ListView lTemplates;
    private View lEmptyListTemplates;

    private GroupDAO mGroupDao;
    private GameDAO mGameDao;
    private ModelDAO mModelDao;
    private TemplateDAO mTemplateDao;
    private ArrayAdapter<String> mModelsAdapter;

    private Toolbar tTopBar;

    private ImageButton bModels;
    private ImageButton bCancelText;
    private ImageButton bAddTemplate;
    private ImageButton bNewTournament;

    private Activity activity;
    Resources res;

    private FrameLayout adContainerView;
    private AdView mAdView;

    /**
     * Sets the -1 sentinels before onCreate, so a launch without extras leaves the activity with
     * no group and no pending update.
     */
    public ListTemplatesActivity()
    {
        mGroupId = -1;
        updatedTemplate = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receiver is registered before anything else and is unregistered only in
        // releaseResources; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        notificationReceiver = new Receiver();
        IntentFilter filter = new IntentFilter("com.belrorio.tournamentmanager.TEMPLATE_PREVIEW");
        filter.addAction("com.belrorio.tournamentmanager.TEMPLATE_EXTRA_OPTIONS");
        filter.addAction("com.belrorio.tournamentmanager.MINUS");
        filter.addAction("com.belrorio.tournamentmanager.PLUS");
        filter.addAction("com.belrorio.tournamentmanager.TEMPLATE_SUB_VALUE");
        filter.addAction("com.belrorio.tournamentmanager.TEMPLATE_ADD_VALUE");
        ContextCompat.registerReceiver(this, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.activity_list_templates);

        // The toolbar must be installed with setSupportActionBar before getSupportActionBar is
        // called, or the up-button call would hit a null action bar.
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        // initViews has to run before createList, because createList and refreshList use
        // lTemplates and the empty-list view that it looks up.
        initViews();

        mTemplateDao = new TemplateDAO(this);
        mModelDao = new ModelDAO(this);
        mGameDao = new GameDAO(this);
        mGroupDao = new GroupDAO(this);

        // When no extras arrive, the group fields keep their defaults (-1 and "red"), and
        // createList shows nothing.
        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            // Both getLong and the color getString fall back to defaults when the key is missing;
            // the name has no default here.
            mGroupId = extras.getLong(EXTRA_SELECTED_GROUP_ID, -1);
            mGroupName = extras.getString(EXTRA_SELECTED_GROUP_NAME);
            mGroupColor = extras.getString(EXTRA_SELECTED_GROUP_COLOR, "red");
        }

        // Builds the list once the DAOs exist, since createList queries mTemplateDao.
        createList();

        // Ad loading comes last so that a failure inside initAds, which is caught there, cannot
        // stop the list from being built.
        initAds(AdsHelper.isPersonalizedAds(activity));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if(extras != null)
        {
            // Only the returned id's presence matters: any value other than -1 leaves selection
            // mode and reloads the whole list from the database.
            updatedTemplate = extras.getLong(EXTRA_NEW_TEMPLATE, -1);

            if(updatedTemplate != -1)
            {
                releaseAdvancedContexts();
                createList();
            }
        }
    }

    /**
     * Skips ads entirely for premium users; otherwise it starts the ads SDK, reveals the container
     * and defers banner loading. Any exception is printed and the screen continues without ads.
     */
    public void initAds(final boolean personalizedAds)
    {
        if(Globals.isPremiumUser(activity))
        {
            return;
        }

        try
        {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                }
            });

            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);

            // Posting to the container queues loadBanner to run after the current layout pass,
            // once the container is attached and visible.
            adContainerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    loadBanner(personalizedAds);
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Called when leaving the activity */
    @Override
    public void onPause()
    {
        super.onPause();
        // The keep-screen-on flag is held only while the activity is in the foreground; onResume
        // sets it again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mAdView != null)
        {
            mAdView.pause();
        }
    }

    /** Called when returning to the activity */
    @Override
    public void onResume()
    {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Picks up changes made on other screens, such as adding or editing a template, that raise
        // the static dataChanged flag.
        if(dataChanged)
        {
            releaseAdvancedContexts();
            createList();
        }

        if(mAdView != null)
        {
            mAdView.resume();
        }
    }

    /**
     * Order matters: selection mode is cleared, the receiver is dropped so no broadcast reaches
     * closed DAOs, the banner is destroyed, and the DAOs are closed last.
     */
    @Override
    public void releaseResources()
    {
        releaseAdvancedContexts();

        try
        {
            // Wrapped in try because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(notificationReceiver);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(mAdView != null)
        {
            mAdView.destroy();
        }

        mTemplateDao.close();
        mModelDao.close();
        mGameDao.close();
        mGroupDao.close();
    }

    /**
     * A new AdView is built on each call, and removeAllViews keeps at most one banner in the
     * container; the size must be set before loadAd.
     */
    private void loadBanner(boolean personalizedAds)
    {
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_templates_banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);

        AdRequest adRequest = AdsHelper.getAdRequest(personalizedAds);
        mAdView.loadAd(adRequest);
    }

    // Determine the screen width (less decorations) to use for the ad width.
    private AdSize getAdSize()
    {
        // For example, a width of 1080 px at density 2.75 gives 392.7, which the int cast
        // truncates to an ad width of 392 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Each call replaces both the list and the adapter with fresh ones from the database, so any
     * in-memory selection flags are discarded; refreshList then swaps between the list and the
     * empty placeholder.
     */
    public void createList()
    {
        if(mGroupId != -1)
        {
            activity.setTitle(mGroupName);

            mListTemplates = mTemplateDao.getTemplatesOfGroup(mGroupId);
            mAdapter = new ListTemplatesAdapter(this, mListTemplates, mTemplateDao);
            lTemplates.setAdapter(mAdapter);
            refreshList();
        }

        // Cleared even when no group is set, so a pending reload request is consumed either way.
        dataChanged = false;
    }

    @Override
    public void onClick(View v)
    {
        // The field text is read once up front and shared by the cancel and add branches.
        String text = eSetText.getText().toString();
        int viewId = v.getId();

        if(viewId == R.id.bModels)
        {
            // Opens the models screen only when at least one model exists, passing the group
            // fields and the current template count; otherwise it shows a toast.
            if(mModelDao.getModelsCount() > 0)
            {
                Bundle bundle = new Bundle();
                bundle.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
                bundle.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
                bundle.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
                int size = mListTemplates != null ? mListTemplates.size() : 0;
                bundle.putInt(EXTRA_LIST_SIZE, size);
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListModelsActivity.class);
            }
            else
            {
                Globals.showToastMessage(res.getString(R.string.no_data), activity);
            }
        }
        else if(viewId == R.id.bCancelText)
        {
            // Works in two steps: the first press clears any text, and a press on an already empty
            // field hides the keyboard.
            if(Globals.isValidValue(text))
            {
                eSetText.setText("");
            }
            else
            {
                Globals.hideKeyboard(activity, eSetText);
            }
        }
        else if(viewId == R.id.bAddTemplate)
        {
            if(Globals.isValidValue(text))
            {
                // templateExists returns -1 when no template with this name exists in the group;
                // any other id means a duplicate, which is rejected with a toast.
                long id = mTemplateDao.templateExists(text, mGroupId);

                if(id != -1)
                {
                    Toast.makeText(this, "\"" + text + "\" " + res.getString(R.string.template_already_exists), Toast.LENGTH_LONG).show();
                    return;
                }

                // The new template takes the group's color and fixed starting numbers, and its
                // name is also saved as a model so later typing suggests it. The list is then
                // reloaded and scrolled to the last row.
                mTemplateDao.createTemplate(text, "", mGroupColor, 0, 0, 0, 0, 1, 0, 0, 0l, "", mGroupId, null);
                mModelDao.createNewModel(text, "", 1);
                releaseAdvancedContexts();
                createList();
                eSetText.setText("");

                if(lTemplates.getAdapter() != null)
                {
                    lTemplates.setSelection(mListTemplates.size() - 1);
                }
            }
            else
            {
                // With an empty field, the add button focuses the field and opens the keyboard
                // instead of creating anything.
                eSetText.requestFocus();
                Globals.showKeyboard(activity, eSetText);
            }
        }
        else if(viewId == R.id.bNewTournament)
        {
            newTournament();
        }
    }

    /**
     * Stores the new flag on the template at index, then scans for any remaining selection. For
     * example, with two templates selected, clearing one keeps selection mode, while clearing the
     * last one ends it.
     */
    private void onSelectionStatusChanged(int index, boolean status)
    {
        Template mTemplate = mListTemplates.get(index);

        mTemplate.setSelected(status);
        boolean hasAnySelected = false;

        for(Template template : mListTemplates)
        {
            if(template.isSelected())
            {
                hasAnySelected = true;
                break;
            }
        }

        if(!hasAnySelected)
        {
            releaseSelectionContext();
        }

        if(mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Patches the in-memory template with the value and timestamp already written to the database,
     * so the row updates without reloading the list.
     */
    private void onValueChanged(int position, int newValue, long newTimestamp)
    {
        Template mTemplate = mListTemplates.get(position);

        mTemplate.setValue(newValue);
        mTemplate.setTimestamp(newTimestamp);

        if(mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * CounterHelper computes the result from the current value and the increment; the result is
     * then stored and shown through updateTemplateValue.
     */
    private void performMinusButtonAction(Template mTemplate, int increment, int position)
    {
        int newValue = CounterHelper.getMinusResultValue(this, mTemplate.getValue(), increment);
        updateTemplateValue(newValue, position, mTemplate.getId());
    }

    /**
     * Mirrors the minus action, but uses CounterHelper's plus rule.
     */
    private void performPlusButtonAction(Template mTemplate, int increment, int position)
    {
        int newValue = CounterHelper.getPlusResultValue(this, mTemplate.getValue(), increment);
        updateTemplateValue(newValue, position, mTemplate.getId());
    }

    /**
     * One timestamp is taken and used for both the database row and the in-memory template, so the
     * two agree. The database write happens before the screen is updated.
     */
    private void updateTemplateValue(int newValue, int position, long id)
    {
        long newTimestamp = System.currentTimeMillis();
        mTemplateDao.updateTemplateValue(newValue, newTimestamp, id);
        onValueChanged(position, newValue, newTimestamp);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // releaseResources runs after super.onDestroy, so the DAOs stay open for the whole
        // lifetime of the activity.
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is always consumed here, and onKeyDownAction decides whether to leave
        // selection mode or finish.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                onKeyDownAction();
                return true;
            }
            default:
            {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    /**
     * In selection mode, back only clears the flag and redraws the list, keeping the activity
     * open; outside it, back finishes the activity.
     */
    public void onKeyDownAction()
    {
        if(selectionContext)
        {
            releaseAdvancedContexts();
            refreshList();

            if(mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            finish();
        }
    }

    /**
     * Every button shares this activity as its listener, and onClick tells them apart by view id.
     */
    private void initViews()
    {
        lTemplates = findViewById(R.id.lTemplates);
        tEmptyListTemplates = findViewById(R.id.tEmptyListTemplates);
        lEmptyListTemplates = findViewById(R.id.lEmptyListTemplates);
        bModels = findViewById(R.id.bModels);
        bModels.setOnClickListener(this);
        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);
        bAddTemplate = findViewById(R.id.bAddTemplate);
        bAddTemplate.setOnClickListener(this);
        bNewTournament = findViewById(R.id.bNewTournament);
        bNewTournament.setOnClickListener(this);
        eSetText = findViewById(R.id.eSetText);

        eSetText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Skips the database query when the text is not valid by Globals.isValidValue, and
                // keeps the previous suggestions when no model matches.
                if(!Globals.isValidValue(s.toString()))
                {
                    return;
                }

                String[] models = mModelDao.getAllModelsSuggestions(s.toString());

                if(!Globals.isValidValue(models))
                {
                    return;
                }

                // A new adapter holding the matching model names replaces the dropdown's adapter
                // on every accepted text change.
                mModelsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, models);
                mModelsAdapter.notifyDataSetChanged();
                eSetText.setAdapter(mModelsAdapter);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The menu items inflated here are handled by id in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_list_templates, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Bundle bundle = new Bundle();
        int itemId = item.getItemId();

        // The toolbar's up arrow finishes this activity rather than navigating to a parent.
        if(itemId == android.R.id.home)
        {
            finish();
        }
        else if(itemId == R.id.deleteAllTemplates)
        {
            // The deletion is wrapped in a Runnable so that it runs only after the user confirms.
            Runnable yesAction = new Runnable()
            {
                @Override
                public void run()
                {
                    deleteAllTemplates();
                }
            };

            String title = res.getString(R.string.delete_all);
            String message = res.getString(R.string.delete_all_templates_confirmation);

            // Only the dialog wording depends on selection mode here; deleteAllTemplates checks
            // the flag again when the user confirms.
            if(selectionContext)
            {
                title = res.getString(R.string.delete_selected);
                message = res.getString(R.string.delete_all_selected_templates_confirmation);
            }

            showDialogConfirmation(yesAction, title, message);
        }
        else if(itemId == R.id.addTemplate)
        {
            // Opens the add-template screen for the current group with the current template count;
            // a save there is expected to come back through dataChanged or EXTRA_NEW_TEMPLATE.
            bundle.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
            bundle.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
            bundle.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
            int size = mListTemplates != null ? mListTemplates.size() : 0;
            bundle.putInt(EXTRA_LIST_SIZE, size);
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddTemplateActivity.class);
        }
        else if(itemId == R.id.refreshTemplates)
        {
            // A manual refresh also leaves selection mode, because createList rebuilds every item.
            releaseAdvancedContexts();
            createList();
        }
        else if(itemId == R.id.resetAllTemplates)
        {
            // Resetting every template runs only after the user confirms the dialog.
            Runnable yesAction = new Runnable()
            {
                @Override
                public void run()
                {
                    setAllTemplatesToZero();
                }
            };

            String title = res.getString(R.string.reset_all);
            String message = res.getString(R.string.reset_all_templates_confirmation);
            showDialogConfirmation(yesAction, title, message);
        }

        return false;
    }

    public void startPremiumActivity()
    {
        // Title and message travel under the literal keys PREMIUM_TITLE and PREMIUM_MESSAGE, and
        // FLAG_ACTIVITY_NEW_TASK is passed along with them.
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
        bundle.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    public void refreshList()
    {
        // A null list counts as empty, so the placeholder shows before any group has loaded.
        boolean emptyTemplates = mListTemplates == null || mListTemplates.isEmpty();
        lEmptyListTemplates.setVisibility(emptyTemplates ? View.VISIBLE : View.GONE);
        lTemplates.setVisibility(emptyTemplates ? View.GONE : View.VISIBLE);
    }

    /**
     * Item 0 opens the editor and item 1 asks for confirmation, with the template's name as the
     * dialog message, before deleting.
     */
    private void showItemOptionsSelector(Template template, final int index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(template.getName());

        builder.setItems(new String[]{res.getString(R.string.edit), res.getString(R.string.delete)},
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case 0:
                    {
                        editTemplate(template);
                        break;
                    }
                    case 1:
                    {
                        Runnable yesAction = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                deleteTemplate(template);
                            }
                        };

                        showDialogConfirmation(yesAction, res.getString(R.string.delete), template.getName());
                        break;
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The group id and name come from the template's own group rather than from this activity's
     * fields, and no color is passed.
     */
    private void editTemplate(Template template)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_TEMPLATE, template);
        bundle.putLong(EXTRA_SELECTED_GROUP_ID, template.getGroup().getId());
        bundle.putString(EXTRA_SELECTED_GROUP_NAME, template.getGroup().getName());
        int size = mListTemplates != null ? mListTemplates.size() : 0;
        bundle.putInt(EXTRA_LIST_SIZE, size);

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddTemplateActivity.class);
    }

    /**
     * Zeroes both the current value and the start value in memory after the database reset, which
     * is stamped with the current time; the adapter is not notified here.
     */
    private void setTemplateValueToZero(Template template, int position)
    {
        mTemplateDao.setTemplateValueToZero(System.currentTimeMillis(), template.getId());
        mListTemplates.get(position).setValue(0);
        mListTemplates.get(position).setStartValue(0);
    }

    /**
     * Skipped entirely when the DAO is null; otherwise it resets one row, refreshes it and
     * confirms with a toast.
     */
    private void setTemplateToZero(Template template, int position)
    {
        if(mTemplateDao != null)
        {
            setTemplateValueToZero(template, position);

            if(mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }

            Toast.makeText(this, R.string.template_updated_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets each template with its own database call, then notifies the adapter once. An empty or
     * null list does nothing and shows no toast.
     */
    private void setAllTemplatesToZero()
    {
        if(mListTemplates != null && !mListTemplates.isEmpty())
        {
            if(mTemplateDao != null)
            {
                for(int i = 0; i < mListTemplates.size(); i++)
                {
                    setTemplateValueToZero(mListTemplates.get(i), i);
                }

                if(mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }

                Toast.makeText(this, R.string.templates_updated_successfully, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sets an absolute value. The field is prefilled with the current value and accepts signed
     * digits up to 11 characters, enough for "-2147483648". A value such as "99999999999", or a
     * lone "-", makes Integer.valueOf throw, which shows the out-of-range toast. Entering the
     * current value writes nothing.
     */
    private void editTemplateValue(Template template, int position, String title)
    {
        if(template == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(true);

        final EditText input = new EditText(this);
        input.setText(String.valueOf(template.getValue()));
        input.setHint(res.getString(R.string.value));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setSelection(input.getText().length());

        builder.setView(input);

        builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String value = input.getText().toString();

                try
                {
                    if(Globals.isValidValue(value))
                    {
                        int newValue = Integer.valueOf(value);

                        // The database and timestamp are touched only when the number really
                        // differs from the current value.
                        if(newValue != template.getValue())
                        {
                            updateTemplateValue(newValue, position, template.getId());
                        }
                    }
                }
                catch(Exception e)
                {
                    Toast.makeText(activity, R.string.value_out_of_range, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // The keyboard is hidden whether the input was accepted, ignored or rejected.
                Globals.hideKeyboard(activity, input);
            }
        });

        builder.show();
    }

    /**
     * Applies a relative change. The input is unsigned and limited to 9 digits, so at most
     * 999999999 fits in an int. The entered number becomes the increment, and sign selects the
     * plus rule when positive and the minus rule otherwise.
     */
    private void editTemplateValue(Template template, int position, int sign, String title, String message)
    {
        if(template == null)
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        final EditText input = new EditText(this);
        input.setText("");
        input.setHint(res.getString(R.string.value));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSelection(input.getText().length());

        builder.setView(input);

        builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String value = input.getText().toString();

                try
                {
                    if(Globals.isValidValue(value))
                    {
                        int newValue = Integer.valueOf(value);

                        // Zero would leave the value unchanged, so it is ignored without a
                        // database write.
                        if(newValue != 0)
                        {
                            if(sign > 0)
                            {
                                performPlusButtonAction(template, newValue, position);
                            }
                            else
                            {
                                performMinusButtonAction(template, newValue, position);
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    Toast.makeText(activity, R.string.value_out_of_range, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                Globals.hideKeyboard(activity, input);
            }
        });

        builder.show();
    }

    /**
     * Deletes the row, removes the instance from the in-memory list, and hands the list back to
     * the adapter. With at most one template left, selection mode is dropped.
     */
    private void deleteTemplate(Template template)
    {
        if(mTemplateDao != null)
        {
            mTemplateDao.deleteTemplate(template);
            mListTemplates.remove(template);
            refreshList();
            mAdapter.setItems(mListTemplates);

            if(mListTemplates == null || mListTemplates.size() <= 1)
            {
                releaseAdvancedContexts();
            }

            if(mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }

            Toast.makeText(this, R.string.template_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only in selection mode. It computes the opposite of the item's current selection and
     * broadcasts it with the position, rather than changing the template directly.
     */
    private void selectTemplate(int position)
    {
        if(selectionContext)
        {
            boolean selectionStatus = !mAdapter.getItem(position).isSelected();
            selectionContext = true;

            Intent intent = new Intent();
            intent.setAction("com.belrorio.tournamentmanager.SELECTION_STATUS_CHANGED");
            intent.putExtra("SELECTION_STATUS", selectionStatus);
            intent.putExtra("POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * In selection mode, each selected template is deleted one by one and the list is reloaded
     * from the database. Otherwise, the whole group is deleted in one call and the in-memory list
     * is cleared. Either way, selection mode ends afterwards; an empty list does nothing and shows
     * no toast.
     */
    private void deleteAllTemplates()
    {
        if(mListTemplates != null && !mListTemplates.isEmpty())
        {
            if(selectionContext)
            {
                for(Template mTemplate : mListTemplates)
                {
                    if(mTemplate.isSelected())
                    {
                        mTemplateDao.deleteTemplate(mTemplate);
                    }
                }

                createList();
            }
            else
            {
                mTemplateDao.deleteAllTemplates(mGroupId);
                mListTemplates.clear();
                refreshList();
                mAdapter.setItems(mListTemplates);
            }

            releaseAdvancedContexts();

            if(mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }

            Toast.makeText(this, R.string.templates_deleted_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Single exit point for every special list mode; at present it ends only selection mode.
     */
    public void releaseAdvancedContexts()
    {
        releaseSelectionContext();
    }

    public void releaseSelectionContext()
    {
        selectionContext = false;
    }

    /**
     * The positive button runs the action, if any, and then dismisses; "no" sits on the neutral
     * button and only dismisses.
     */
    private void showDialogConfirmation(final Runnable yes, String title, String message)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(yes != null)
                {
                    yes.run();
                }

                dialog.dismiss();
            }
        });

        dialog.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        dialog.create().show();
    }

    /**
     * Builds a single-elimination bracket from the group's templates. It needs at least 2
     * templates, and a count that is a power of two.
     */
    private void newTournament()
    {
        try
        {
            if(!Globals.isValidValue(mListTemplates))
            {
                return;
            }

            // size starts at the template count and is halved before each round to give that
            // round's game count; nTemplates keeps the original count.
            int size = mListTemplates.size();
            int nTemplates = mListTemplates.size();

            if(nTemplates < 2)
            {
                Toast.makeText(this, res.getString(R.string.min_teams_error), Toast.LENGTH_LONG).show();
                return;
            }

            // Check if the number of templates is a power of 2
            if(!Globals.isPowerOfTwo(nTemplates))
            {
                Toast.makeText(this, res.getString(R.string.number_teams_error), Toast.LENGTH_LONG).show();
                return;
            }

            // Number of rounds is log2 of the template count truncated to int; for example, 8
            // templates give 3 rounds of 4, 2 and 1 games.
            int nRounds = (int) (Math.log(nTemplates) / Math.log(2));
            // Pairing draws from a copy, so removing picked templates never changes
            // mListTemplates.
            List<Template> mList = new ArrayList<>(mListTemplates);

            // Generate the rounds
            for(int i = 0; i < nRounds; i++)
            {
                // Generate the games of each round
                size /= 2;
                int gID = 0;
                int currentGamesCount = 0;

                for(int j = 0; j < size; j++)
                {
                    // Outside round 0 both ids stay -1, so later-round games are created without
                    // teams.
                    long awayId = -1;
                    long homeId = -1;

                    // The first round is the only one with teams already taking place
                    if(i == 0)
                    {
                        // Pick a template from the remaining ones
                        int h = Globals.getUniqueId(0, mList.size() - 1);
                        Template hTemplate = mList.get(h);
                        homeId = hTemplate.getId();
                        mList.remove(h);

                        int a = Globals.getUniqueId(0, mList.size() - 1);
                        Template aTemplate = mList.get(a);
                        awayId = aTemplate.getId();
                        mList.remove(a);
                    }

                    // Create the game for this round
                    mGameDao.createGame("", "", "", 0, 0, 0, 0, 1, 0, 0, 0, 0, "", 0, homeId, awayId, i, j, gID, mGroupId, mGroupDao);

                    currentGamesCount++;

                    // Every 2 games, increase the game group id
                    if(currentGamesCount > 1)
                    {
                        gID++;
                        currentGamesCount = 0;
                    }
                }
            }

            // Update the current group to a generated one
            mGroupDao.updateGroup(1, mGroupId, "generated");
            ListGroupsActivity.dataChanged = true;

            Bundle bundle = new Bundle();
            bundle.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
            bundle.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
            bundle.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
            Intent intent = new Intent(this, ListGamesActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles the row actions registered in onCreate. The POSITION extra selects the adapter item;
     * a missing position leaves mTemplate null, so the options, minus, plus, sub and add branches
     * throw, and the catch prints the error.
     */
    private class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                Template mTemplate = null;
                Bundle bundle = intent.getExtras();

                int pos = -1;
                if(bundle != null)
                {
                    pos = bundle.getInt("POSITION", -1);

                    if(pos != -1)
                    {
                        mTemplate = mAdapter.getItem(pos);
                    }
                }

                // A broadcast with no action makes this switch throw on null, which the
                // surrounding catch absorbs.
                switch(action)
                {
                    case "com.belrorio.tournamentmanager.TEMPLATE_PREVIEW":
                    {
                        break;
                    }
                    case "com.belrorio.tournamentmanager.TEMPLATE_EXTRA_OPTIONS":
                    {
                        showItemOptionsSelector(mTemplate, pos);
                        break;
                    }
                    case "com.belrorio.tournamentmanager.MINUS":
                    {
                        // Plus and minus use the increment configured on the template's group.
                        performMinusButtonAction(mTemplate, mTemplate.getGroup().getIncrementValue(), pos);
                        break;
                    }
                    case "com.belrorio.tournamentmanager.PLUS":
                    {
                        performPlusButtonAction(mTemplate, mTemplate.getGroup().getIncrementValue(), pos);
                        break;
                    }
                    case "com.belrorio.tournamentmanager.TEMPLATE_SUB_VALUE":
                    {
                        String title = res.getString(R.string.edit_value) + " (" + mTemplate.getName() + ")";
                        // The dialog message shows the value at the moment of the broadcast,
                        // followed by the add or sub label.
                        String message = mTemplate.getValue() + " " + res.getString(R.string.sub_value);
                        editTemplateValue(mTemplate, pos, -1, title, message);
                        break;
                    }
                    case "com.belrorio.tournamentmanager.TEMPLATE_ADD_VALUE":
                    {
                        String title = res.getString(R.string.edit_value) + " (" + mTemplate.getName() + ")";
                        String message = mTemplate.getValue() + " " + res.getString(R.string.add_value);
                        editTemplateValue(mTemplate, pos, 1, title, message);
                        break;
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
