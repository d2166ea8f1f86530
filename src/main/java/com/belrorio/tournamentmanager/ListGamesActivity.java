/*
 * Shows the games of one group in one phase of a tournament and lets the user add, score, reorder,
 * select, lock, reset and delete them. The group id, names, colour and starting phase arrive as
 * intent extras. createList reloads the current phase's games from GameDAO into a
 * ListGamesAdapter. Most edits write to the DAO first, then patch the in-memory list and redraw.
 * Per-game actions arrive as broadcasts carrying a POSITION extra, which the inner Receiver sends
 * to scoring, option dialogs or sorting and selection steps. Static flags hold those modes and the
 * pending move pair, and score changes copy the leading team's id into the next phase's game.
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
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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

import com.belrorio.tournamentmanager.adapter.ListGamesAdapter;
import com.belrorio.tournamentmanager.adapter.ListGroupsAdapter;
import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.AdsHelper;
import com.belrorio.tournamentmanager.util.CounterHelper;
import com.belrorio.tournamentmanager.util.Globals;
import com.belrorio.tournamentmanager.util.SortingHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.List;

/**
 * Acts as the click listener for the cancel, add and two phase buttons wired in initViews, and
 * supplies releaseResources for ActivityDynamics.
 */
public class ListGamesActivity extends AppCompatActivity implements ActivityDynamics, View.OnClickListener {

    public static final String TAG = "ListGamesActivity";

    // Tags
    public static final String EXTRA_GAME = "game";

    /**
     * Read in onNewIntent, where any value other than -1 clears sorting and selection modes and
     * reloads the list.
     */
    public static final String EXTRA_NEW_GAME = "extra_key_new_game";

    /**
     * Group extras are read in onCreate and passed on when AddGameActivity is started from the
     * menu or from editGame.
     */
    public static final String EXTRA_SELECTED_GROUP_ID = "extra_key_selected_group_id";
    public static final String EXTRA_SELECTED_GROUP_NAME = "extra_key_selected_group_name";
    public static final String EXTRA_SELECTED_GROUP_NAME_1 = "extra_key_selected_group_name_1";
    public static final String EXTRA_SELECTED_GROUP_NAME_2 = "extra_key_selected_group_name_2";
    public static final String EXTRA_SELECTED_GROUP_COLOR = "extra_key_selected_group_color";

    public static final String EXTRA_LIST_POSITION = "extra_list_position";
    /**
     * Filled from mListGames and getNextListIndex whenever AddGameActivity is started from this
     * screen.
     */
    public static final String EXTRA_LIST_SIZE = "extra_list_size";
    public static final String EXTRA_LIST_INDEX = "extra_list_index";
    /**
     * Starting phase read in onCreate; it defaults to 0 when absent.
     */
    public static final String EXTRA_PHASE = "extra_phase";

    // Views
    private Toolbar tTopBar;

    private ListView lGames;
    private TextView tEmptyListGames;
    private View lEmptyListGames;

    private ImageButton bCancelText;
    private EditText eSetText;
    private ImageButton bAddGame;

    private ImageButton bPreviousPhase;
    private ImageButton bNextPhase;
    private TextView tPhase;

    private FrameLayout adContainerView;
    private AdView mAdView;

    // Global variables
    private GameDAO mGameDao;
    private TemplateDAO mTemplateDao;
    private ListGamesAdapter mAdapter;
    private ArrayAdapter<String> mModelsAdapter;
    private BroadcastReceiver notificationReceiver;
    /**
     * Games of the current phase, the same list handed to the adapter, so adapter positions index
     * it directly. createList replaces it; score, lock, reset and delete steps change it in place.
     */
    private List<Game> mListGames;

    /**
     * -1 means no group was supplied, and createList then leaves the title and list untouched.
     */
    private long mGroupId = -1;
    private String mGroupName = "";
    private String mGroupName1 = "";
    private String mGroupName2 = "";
    /**
     * Colour given to games created from the text field and used for the phase label's text
     * colour; 'red' when the extra is absent.
     */
    private String mGroupColor = "red";

    /**
     * Static, so the value is shared by every instance and other classes can set it; onResume
     * reloads while it is true and createList clears it.
     */
    public static boolean dataChanged = false;
    /**
     * In sorting mode the first plus-1 tap picks gameToMove and the second picks gameToReorder; in
     * selection mode plus-1 toggles a game's selection. releaseAdvancedContexts clears both flags.
     */
    public static boolean sortingContext = false;
    public static boolean selectionContext = false;

    /**
     * Pending move pair for sorting mode; releaseSortingContextResources sets both back to null
     * after a move or when sorting ends.
     */
    public static Game gameToMove = null;
    public static Game gameToReorder = null;

    private Activity activity;
    Resources res;

    /**
     * Game id from the last intent seen by onNewIntent; -1 when none was given.
     */
    private long updatedGame = -1;

    /**
     * Index of the phase on screen; the phase buttons change it only when GameDAO reports a game
     * in the target phase.
     */
    private int currentPhase = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered as not exported, so other apps cannot deliver these actions
        // to it; releaseResources unregisters it.
        notificationReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrorio.tournamentmanager.GAME_PREVIEW");
        filter.addAction("com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS");
        filter.addAction("com.belrorio.tournamentmanager.PLUS_1");
        filter.addAction("com.belrorio.tournamentmanager.PLUS_2");
        filter.addAction("com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS_1");
        filter.addAction("com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS_2");
        ContextCompat.registerReceiver(this, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.activity_list_games);

        // toolbar
        tTopBar = findViewById(R.id.tTopBar);
        // The toolbar was just installed as the action bar, so getSupportActionBar returns it
        // here; the up arrow arrives as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(tTopBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        // Setup views
        initViews();

        // Setup DAO
        mGameDao = new GameDAO(this);
        // Both DAOs must exist before createList, which reads games and hands the template DAO to
        // the adapter.
        mTemplateDao = new TemplateDAO(this);

        // Obtain intent
        Bundle extras = getIntent().getExtras();
        // Without extras mGroupId stays -1 and createList shows nothing.
        if (extras != null) {
            mGroupId = extras.getLong(EXTRA_SELECTED_GROUP_ID, -1);
            // getString with no default returns null for a missing key, so an absent name replaces
            // the empty-string field defaults with null.
            mGroupName = extras.getString(EXTRA_SELECTED_GROUP_NAME);
            mGroupName1 = extras.getString(EXTRA_SELECTED_GROUP_NAME_1);
            mGroupName2 = extras.getString(EXTRA_SELECTED_GROUP_NAME_2);
            mGroupColor = extras.getString(EXTRA_SELECTED_GROUP_COLOR, "red");
            currentPhase = extras.getInt(EXTRA_PHASE, 0);
        }

        // Runs only after the extras are read, because it queries by mGroupId and currentPhase.
        createList();

        // Check whether personalized ads are allowed
        boolean personalizedAds = AdsHelper.isPersonalizedAds(activity);

        // Init banner ads
        initAds(personalizedAds);

    }

    /**
     * getIntent is not updated by onNewIntent, so only the passed intent's extras are read here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            updatedGame = extras.getLong(EXTRA_NEW_GAME, -1);
            if (updatedGame != -1) {
                releaseAdvancedContexts();
                createList();
            }
        }
    }

    /**
     * Premium users get no ads. SDK setup and banner loading sit in a try block, so a failure only
     * prints a trace and the screen keeps working.
     */
    public void initAds(boolean personalizedAds) {

        if (Globals.isPremiumUser(activity)) {
            return;
        }

        try {
            // Init the Google Mobile Advertising App (GMA) SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {}
            });

            // Show the ad container and load the banner once it is laid out.
            adContainerView = findViewById(R.id.ad_view_container);
            adContainerView.setVisibility(View.VISIBLE);
            // Posting defers loadBanner until the container has been laid out, after onCreate has
            // returned.
            adContainerView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            loadBanner(personalizedAds);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces whatever the container holds with a fresh AdView, then sets the unit id and
     * adaptive size before loadAd, since a banner needs both before it can load.
     */
    private void loadBanner(boolean personalizedAds) {
        // Create an ad view.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(res.getString(R.string.ads_games_banner_id));
        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);
        AdSize adSize = getAdSize();
        mAdView.setAdSize(adSize);

        // Start loading the ad.
        AdRequest request = AdsHelper.getAdRequest(personalizedAds);
        mAdView.loadAd(request);
    }

    /**
     * Asks for an anchored adaptive banner as wide as the display in density-independent pixels,
     * for the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp, truncated by the cast: 1080 px at density 2.75 is
        // 392.7, so adWidth is 392.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Loads the group's games for currentPhase, builds a new adapter over that list and updates
     * the empty view and counter. It does not clear sorting or selection mode, so callers that
     * need a fresh mode call releaseAdvancedContexts first.
     */
    public void createList() {

        if (mGroupId != -1) {

            activity.setTitle(mGroupName);

            mListGames = mGameDao.getGamesOfGroup(mGroupId, currentPhase);
            mAdapter = new ListGamesAdapter(this, mListGames, mTemplateDao);
            lGames.setAdapter(mAdapter);

            refreshList();

        }

        // Cleared even when no group is set, so onResume stops reloading until dataChanged is set
        // again.
        dataChanged = false;

    }

    @Override
    public void onClick(View v) {

        String text = eSetText.getText().toString();
        int id = v.getId();

        if (id == R.id.bCancelText) {

            // When Globals.isValidValue accepts the typed text, the cancel button clears it;
            // otherwise it hides the keyboard.
            if (Globals.isValidValue(text)) {
                eSetText.setText("");
            } else {
                Globals.hideKeyboard(activity, eSetText);
            }

        } else if (id == R.id.bAddGame) {

            // The new game goes after the last listed one: e.g. if the last game's index is 4, the
            // new index is 5; an empty list gives 0.
            long index = getNextListIndex(mListGames);

            // The long run of positional arguments must match GameDAO.createGame's parameter
            // order; only the name, colour, list index and group id come from this screen.
            mGameDao.createGame(
                    text,
                    "",
                    mGroupColor,
                    0, 0, 0, 0,
                    1,
                    0, 0, 0,
                    index,
                    "",
                    0, -1L, -1L, -1, -1, -1,
                    mGroupId,
                    null
            );

            // Modes are dropped before the reload so flags and the move pair do not outlive the
            // list they were chosen from.
            releaseAdvancedContexts();

            createList();

            eSetText.setText("");

            // Scrolls to the last row, where the new game sits after the reload.
            if (lGames.getAdapter() != null) {
                lGames.setSelection(mListGames.size() - 1);
            }

        } else if (id == R.id.bPreviousPhase) {

            // A target phase for which gameExists returns -1 leaves currentPhase and the list as
            // they are.
            int previousPhase = currentPhase - 1;
            if (mGameDao.gameExists(previousPhase, mGroupId) != -1) {
                currentPhase = previousPhase;
                createList();
            }

        } else if (id == R.id.bNextPhase) {

            int nextPhase = currentPhase + 1;
            if (mGameDao.gameExists(nextPhase, mGroupId) != -1) {
                currentPhase = nextPhase;
                createList();
            }

        }

    }

    /**
     * Writes the selection flag into the list entry, leaves selection mode as soon as no game is
     * selected, then redraws.
     */
    private void onSelectionStatusChanged(int position, boolean selected) {

        // Update model
        mListGames.get(position).setSelected(selected);

        // Release advanced contexts if there are no selected games
        boolean noGamesSelected = true;
        for (Game game : mListGames) {
            if (game.isSelected()) {
                noGamesSelected = false;
                break;
            }
        }
        if (noGamesSelected) {
            releaseSelectionContext();
        }

        // Update view
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Mirrors a score the DAO has already stored into the game at position; a field name other
     * than value_1 or value_2 changes only the timestamp.
     */
    private void onValueChanged(String field, int position, int newValue, long timestamp) {

        // Update model
        switch (field) {
            case "value_1":
                mListGames.get(position).setValue1(newValue);
                break;
            case "value_2":
                mListGames.get(position).setValue2(newValue);
                break;
        }
        mListGames.get(position).setTimestamp(timestamp);

        updateSummaryView();

        // Update view
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Redraws the rows now that gameToMove is set, then prompts the user to pick the target
     * position.
     */
    private void onGameToMoveSelected() {

        // Update view
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        Globals.showToastMessage(Globals.getStringFromResources(R.string.select_new_position, activity), activity);

    }

    /**
     * Second step of a move: on success the pair is cleared and the list reloaded with the new
     * positions; on failure both stay set and only an error toast is shown.
     */
    private void onGamesSortingChanged() {

        if (sortItems(gameToMove, gameToReorder)) {
            releaseSortingContextResources();
            createList();
        } else {
            Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
        }

    }

    /**
     * CounterHelper works out the lowered score from the current value and the step; the result is
     * stored through updateGameValue like any other edit.
     */
    private void performMinus1ButtonAction(Game game, int value, int position) {
        int result = CounterHelper.getMinusResultValue(this, game.getValue1(), value);
        updateGameValue(game, "value_1", result, position, game.getId());
    }

    private void performMinus2ButtonAction(Game game, int value, int position) {
        int result = CounterHelper.getMinusResultValue(this, game.getValue2(), value);
        updateGameValue(game, "value_2", result, position, game.getId());
    }

    /**
     * Plus-1 depends on the mode: in sorting mode it picks the game to move and then the target,
     * in selection mode it toggles selection, otherwise it adds value to team 1's score. Plus-2
     * has no mode handling.
     */
    private void performPlus1ButtonAction(Game game, int value, int position) {

        if (sortingContext) {

            if (gameToMove == null) {

                // Set item to move
                gameToMove = game;

                // Notify viewholder
                onGameToMoveSelected();

            } else if (gameToReorder == null) {

                // Get id of item
                if (game.getId() != gameToMove.getId()) {

                    // Set item to arrange position
                    gameToReorder = game;

                    // Notify viewholder
                    onGamesSortingChanged();

                } else {
                    // Picking the same game as source and target is refused, and gameToMove stays
                    // set so another target can be chosen.
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, activity), activity);
                }
            }

        } else if (selectionContext) {

            boolean selected = !game.isSelected();
            game.setSelected(selected);

            onSelectionStatusChanged(position, selected);

        } else {

            int result = CounterHelper.getPlusResultValue(this, game.getValue1(), value);
            updateGameValue(game, "value_1", result, position, game.getId());

        }

    }

    private void performPlus2ButtonAction(Game game, int value, int position) {

        int result = CounterHelper.getPlusResultValue(this, game.getValue2(), value);
        updateGameValue(game, "value_2", result, position, game.getId());

    }

    /**
     * Order matters: the DAO write comes first, then onValueChanged patches the list entry, and
     * only then setNextPhase reads the patched scores from mListGames. The same millisecond
     * timestamp goes to both the database and the list.
     */
    private void updateGameValue(Game game, String valueName, int value, int position, long id) {

        long timestamp = System.currentTimeMillis();
        mGameDao.updateGameValue(valueName, value, timestamp, id);

        onValueChanged(valueName, position, value, timestamp);

        setNextPhase(game, position);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed here, so a back press first leaves sorting or selection mode and closes
        // the screen only when neither is active.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            onKeyDownAction();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {

        if (sortingContext || selectionContext) {

            releaseAdvancedContexts();

            // Update view
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

        } else {

            finish();

        }

    }

    /**
     * Binds the views and registers this activity as listener for the four buttons onClick checks;
     * eSetText and tPhase are only read and written.
     */
    private void initViews() {

        lGames = findViewById(R.id.lGames);

        tEmptyListGames = findViewById(R.id.tEmptyListGames);
        lEmptyListGames = findViewById(R.id.lEmptyListGames);

        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);
        bAddGame = findViewById(R.id.bAddGame);
        bAddGame.setOnClickListener(this);
        eSetText = findViewById(R.id.eSetText);

        bPreviousPhase = findViewById(R.id.bPreviousPhase);
        bPreviousPhase.setOnClickListener(this);
        bNextPhase = findViewById(R.id.bNextPhase);
        bNextPhase.setOnClickListener(this);
        tPhase = findViewById(R.id.tPhase);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_games, menu);

        return true;
    }

    /**
     * Every branch ends in return false, so each item is reported as not consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = new Bundle();
        int id = item.getItemId();

        if (id == android.R.id.home) {

            finish();

        } else if (id == R.id.sortGames) {

            // Sorting and selection exclude each other: this item always ends selection mode, and
            // sorting can only be switched on or off with at least two games listed.
            releaseSelectionContext();

            if (mListGames != null && mListGames.size() > 1) {

                // Switching sorting off also clears a half-chosen move pair.
                sortingContext = !sortingContext;

                if (!sortingContext) {
                    releaseSortingContextResources();
                } else {
                    Globals.showToastMessage(Globals.getStringFromResources(R.string.select_item_to_move, activity), activity);
                }

                // Update view
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

            } else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_enough_entries_to_enable_sorting, activity), activity);
            }

        } else if (id == R.id.deleteAllGames) {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    deleteAllGames();
                }
            };

            String title = res.getString(R.string.delete_all);
            String message = res.getString(R.string.delete_all_games_confirmation);

            // In selection mode the same menu item deletes only the selected games, so the dialog
            // text switches to match.
            if (selectionContext) {
                title = res.getString(R.string.delete_selected);
                message = res.getString(R.string.delete_all_selected_games_confirmation);
            }

            showDialogConfirmation(runnable, title, message);

        } else if (id == R.id.addGame) {

            // Passes the group's identity and colour, the list size and the next list index to
            // AddGameActivity.
            bundle.putLong(EXTRA_SELECTED_GROUP_ID, mGroupId);
            bundle.putString(EXTRA_SELECTED_GROUP_NAME, mGroupName);
            bundle.putString(EXTRA_SELECTED_GROUP_NAME_1, mGroupName1);
            bundle.putString(EXTRA_SELECTED_GROUP_NAME_2, mGroupName2);
            bundle.putString(EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
            bundle.putInt(EXTRA_LIST_SIZE, (mListGames != null ? mListGames.size() : 0));
            bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListGames));

            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, AddGameActivity.class);

        } else if (id == R.id.refreshGames) {

            // Refresh drops both modes and reloads from the database.
            releaseAdvancedContexts();
            createList();

        } else if (id == R.id.resetAllGames) {

            // Reset all asks for confirmation, then zeroes both scores of every listed game.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    setAllGamesToZero();
                }
            };

            String title = res.getString(R.string.reset_all);
            String message = res.getString(R.string.reset_all_games_confirmation);

            showDialogConfirmation(runnable, title, message);
        }

        return false;

    }

    /**
     * Opens PremiumActivity with a title and message from resources under the keys PREMIUM_TITLE
     * and PREMIUM_MESSAGE.
     */
    public void startPremiumActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", res.getString(R.string.unlimited_services));
        bundle.putString("PREMIUM_MESSAGE", res.getString(R.string.unlimited_templates_detail));
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

    public void refreshList() {

        // A null list counts as empty, so the placeholder shows before any list has been loaded.
        boolean showEmptyView = (mListGames == null || mListGames.isEmpty());

        lEmptyListGames.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        lGames.setVisibility(showEmptyView ? View.GONE : View.VISIBLE);

        updateSummaryView();

    }

    /**
     * Shows twice the number of games in the phase label, e.g. 4 games show 8. A null list throws
     * inside the try block and leaves 0; the text colour follows the group colour.
     */
    private void updateSummaryView() {

        int teams = 0;
        try {
            teams = mListGames.size() * 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
        tPhase.setText(String.valueOf(teams));

        tPhase.setTextColor(ListGroupsAdapter.getTextColor(mGroupColor, activity));
    }

    /**
     * Score menu for one team of a game: edit types a new value, add and subtract ask for a step,
     * reset zeroes that score after confirmation. value and title are captured when the menu opens
     * and used by every option.
     */
    private void showItemOptionsSelector(String valueName, Game game, int value, String title, int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The game's name is appended in parentheses only when Globals.isValidValue accepts it.
        final String finalTitle = Globals.isValidValue(game.getName()) ? title + " (" + game.getName() + ")" : title;
        builder.setTitle(finalTitle);

        final String[] options = {
                res.getString(R.string.edit_value),
                res.getString(R.string.add_value),
                res.getString(R.string.sub_value),
                res.getString(R.string.reset)
        };

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:

                        String editTitle = res.getString(R.string.edit_value) + " (" + title + ")";
                        editGameValue(valueName, game, value, position, editTitle);

                        break;

                    case 1:

                        String addTitle = res.getString(R.string.edit_value) + " (" + title + ")";
                        String addMessage = String.valueOf(value) + " " + res.getString(R.string.add_value);
                        // updateAction 1 sends the typed step to the plus handlers and -1 to the
                        // minus handlers, as checked in the step dialog.
                        editGameValue(game, position, 1, addTitle, addMessage, valueName);

                        break;

                    case 2:

                        String subTitle = res.getString(R.string.edit_value) + " (" + title + ")";
                        String subMessage = String.valueOf(value) + " " + res.getString(R.string.sub_value);
                        editGameValue(game, position, -1, subTitle, subMessage, valueName);

                        break;

                    case 3:

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                setGameToZero(valueName, game, position);
                            }
                        };
                        showDialogConfirmation(runnable, res.getString(R.string.reset), finalTitle);

                        break;

                    default:
                        break;

                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Menu for the whole game: toggle its lock or reset both scores after confirmation.
     */
    private void showItemOptionsSelector(Game game, int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = game.getName();
        builder.setTitle(title);

        final String[] options = {
                game.getLocked() == 0 ? res.getString(R.string.lock) : res.getString(R.string.unlock),
                res.getString(R.string.reset)
        };

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:

                        // The lock flag flips between 0 and 1, is written to the DAO's locked
                        // column and copied into the list entry before the redraw.
                        int locked = (game.getLocked() == 0) ? 1 : 0;

                        mGameDao.updateGame(locked, game.getId(), "locked");

                        mListGames.get(position).setLocked(locked);

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }

                        break;

                    case 1:

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                setGameToZero(game, position);
                            }
                        };
                        showDialogConfirmation(runnable, res.getString(R.string.reset), game.getName());

                        break;

                    default:
                        break;

                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Sends the game as a Serializable extra, with its group's id and name, the list size and the
     * next list index, to AddGameActivity.
     */
    private void editGame(Game game) {

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_GAME, game);
        bundle.putLong(EXTRA_SELECTED_GROUP_ID, game.getGroup().getId());
        bundle.putString(EXTRA_SELECTED_GROUP_NAME, game.getGroup().getName());
        bundle.putInt(EXTRA_LIST_SIZE, (mListGames != null ? mListGames.size() : 0));
        bundle.putLong(EXTRA_LIST_INDEX, getNextListIndex(mListGames));

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddGameActivity.class);

    }

    /**
     * Carries a result into the next phase when GameDAO reports one. The leading team's id, or -1
     * on a tie, goes to GameDAO.updateGame along with this game's next pointer, the next phase and
     * the group.
     */
    private void setNextPhase(Game game, int position) {

        int nextPhase = currentPhase + 1;

        if (mGameDao.gameExists(nextPhase, mGroupId) == -1) {
            return;
        }

        // Scores come from mListGames rather than from game, so every caller updates the list
        // entry before calling this.
        int team1Score = mListGames.get(position).getValue1();
        int team2Score = mListGames.get(position).getValue2();

        long nextPhaseId = -1;

        // Example: 3 to 1 sends team 1's id and 1 to 3 sends team 2's id; 2 to 2 keeps nextPhaseId
        // at -1.
        if (team1Score != team2Score) {
            if (team1Score > team2Score) {
                nextPhaseId = game.getTeam1Id();
            } else {
                nextPhaseId = game.getTeam2Id();
            }
        }

        int positionInPhase = position + 1;

        String gameValueToModify;
        // Alternate rows fill alternate slots: position 0 gives positionInPhase 1, odd, so
        // team_1_id; position 1 gives 2, so team_2_id.
        if (positionInPhase % 2 != 0) {
            gameValueToModify = "team_1_id";
        } else {
            gameValueToModify = "team_2_id";
        }

        mGameDao.updateGame(
                nextPhaseId,
                game.getNextPointer(),
                nextPhase,
                gameValueToModify,
                mGroupId
        );

    }

    /**
     * Zeroes one score in the DAO and the list entry with a fresh timestamp, then runs
     * setNextPhase again. It does not redraw, so callers update the counter and adapter
     * afterwards.
     */
    private void setGameValueToZero(String valueName, Game game, int position) {

        long timestamp = System.currentTimeMillis();
        mGameDao.updateGameValue(valueName, 0, timestamp, game.getId());
        switch (valueName) {
            case "value_1":
                mListGames.get(position).setValue1(0);
                break;
            case "value_2":
                mListGames.get(position).setValue2(0);
                break;
        }
        mListGames.get(position).setTimestamp(timestamp);

        setNextPhase(game, position);

    }

    /**
     * Both scores are zeroed one after another, each running setNextPhase; after the second the
     * game is tied at 0, so the value passed for the next phase ends as -1.
     */
    private void setGameToZero(Game game, int position) {

        if (mGameDao != null) {

            setGameValueToZero("value_1", game, position);
            setGameValueToZero("value_2", game, position);

            // Update summary view
            updateSummaryView();

            // Update view
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            Toast.makeText(this, R.string.game_updated_successfully, Toast.LENGTH_SHORT).show();
        }

    }

    private void setGameToZero(String valueName, Game game, int position) {

        if (mGameDao != null) {

            setGameValueToZero(valueName, game, position);

            // Update summary view
            updateSummaryView();

            // Update view
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            Toast.makeText(this, R.string.game_updated_successfully, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Walks the list by index so each position matches its game for setNextPhase, then updates the
     * counter and redraws once after the loop.
     */
    private void setAllGamesToZero() {

        if (mListGames != null && !mListGames.isEmpty()) {

            if (mGameDao != null) {

                for (int i = 0; i < mListGames.size(); i++) {
                    setGameValueToZero("value_1", mListGames.get(i), i);
                    setGameValueToZero("value_2", mListGames.get(i), i);
                }

                // Update summary view
                updateSummaryView();

                // Update view
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

                Toast.makeText(this, R.string.games_updated_successfully, Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Dialog to type a replacement score. The field allows a sign and up to 11 characters, enough
     * for -2147483648; a larger number such as 99999999999 makes Integer.valueOf throw and shows
     * the out-of-range toast.
     */
    private void editGameValue(String valueName, Game game, int value, int position, String title) {

        if (game == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(true);

        // Set up the input
        final EditText input = new EditText(this);
        input.setText(String.valueOf(value));
        input.setHint(res.getString(R.string.value));
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(11);
        input.setFilters(fArray);

        // Define gravity
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        input.setSelection(input.getText().length());
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String text = input.getText().toString();

                try {

                    if (Globals.isValidValue(text)) {

                        // Integer.valueOf throws NumberFormatException for out-of-range or
                        // sign-only text, and the catch turns that into the range toast.
                        int result = Integer.valueOf(text);

                        // Only executes actions if the input differs from the current value
                        if (result != value) {

                            updateGameValue(game, valueName, result, position, game.getId());

                        }

                    }

                } catch (Exception e) {
                    Toast.makeText(activity, R.string.value_out_of_range, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                // Runs after success, no change or a caught exception alike.
                Globals.hideKeyboard(activity, input);

            }

        });

        builder.show();

    }

    /**
     * Dialog to type a step to add or subtract. The field takes up to 9 characters with a digit
     * keyboard, so a 9-digit step is at most 999999999 and fits an int; a step of 0 is ignored.
     */
    private void editGameValue(Game game, int position, int updateAction, String title, String message, String valueName) {

        if (game == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        // Set up the input
        final EditText input = new EditText(this);
        input.setText("");
        input.setHint(res.getString(R.string.value));
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(9);
        input.setFilters(fArray);

        // Define gravity
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSelection(input.getText().length());
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String value = input.getText().toString();

                try {

                    if (Globals.isValidValue(value)) {

                        int result = Integer.valueOf(value);

                        // Only executes actions if an input different than zero is defined
                        if (result != 0) {

                            // A positive updateAction adds through the plus handlers; zero or
                            // negative subtracts through the minus handlers.
                            if (updateAction > 0) {

                                // Increment the chosen value
                                switch (valueName) {
                                    case "value_1":
                                        performPlus1ButtonAction(game, result, position);
                                        break;
                                    case "value_2":
                                        performPlus2ButtonAction(game, result, position);
                                        break;
                                }

                            } else {

                                // Decrement the chosen value
                                switch (valueName) {
                                    case "value_1":
                                        performMinus1ButtonAction(game, result, position);
                                        break;
                                    case "value_2":
                                        performMinus2ButtonAction(game, result, position);
                                        break;
                                }

                            }

                        }

                    }

                } catch (Exception e) {
                    Toast.makeText(activity, R.string.value_out_of_range, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

                Globals.hideKeyboard(activity, input);

            }

        });

        builder.show();

    }

    /**
     * Deletes from the database and the in-memory list, points the adapter at the shortened list,
     * and leaves both modes once one game or none remains.
     */
    private void deleteGame(Game game) {

        // Delete game
        if (mGameDao != null) {

            mGameDao.deleteGame(game);
            mListGames.remove(game);

            // The empty view appears here when the last game has just been removed.
            refreshList();

            // Update view
            mAdapter.setItems(mListGames);
            if (mListGames == null || mListGames.size() <= 1) {
                releaseAdvancedContexts();
            }
            mAdapter.notifyDataSetChanged();

            Toast.makeText(this, R.string.game_deleted_successfully, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Selection mode can start only when no mode is active. The tapped game is toggled with the
     * mode already on, so if nothing ends up selected, onSelectionStatusChanged turns the mode off
     * again.
     */
    private void selectGame(int position) {

        if (!sortingContext && !selectionContext) {

            Game selectedGame = mAdapter.getItem(position);

            boolean selected = !selectedGame.isSelected();

            selectionContext = true;

            onSelectionStatusChanged(position, selected);
        }

    }

    private void deleteAllGames() {

        if (mListGames != null && !mListGames.isEmpty()) {

            // In selection mode each selected game is deleted and the list reloaded from the
            // database. Otherwise one DAO call removes the whole group and the list is cleared in
            // place.
            if (selectionContext) {

                for (Game game : mListGames) {
                    if (game.isSelected()) {
                        mGameDao.deleteGame(game);
                    }
                }

                createList();

            } else {

                mGameDao.deleteAllGames(mGroupId);
                mListGames.clear();

                refreshList();

                // Update view
                mAdapter.setItems(mListGames);

            }

            // Release fields
            releaseAdvancedContexts();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            Toast.makeText(this, R.string.games_deleted_successfully, Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Keep-screen-on is set only while this screen is in the foreground, and the banner pauses
        // and resumes with it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Reloads when dataChanged was set while this screen was not in the foreground.
        if (dataChanged) {
            releaseAdvancedContexts();
            createList();
        }

        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * it is guarded; the banner is destroyed and both DAOs are closed last.
     */
    @Override
    public void releaseResources() {

        releaseAdvancedContexts();

        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
        mGameDao.close();
        mTemplateDao.close();

    }

    /**
     * Ends sorting and selection mode together; callers run it before reloads.
     */
    public void releaseAdvancedContexts() {

        releaseSortingContext();
        releaseSelectionContext();

    }

    public void releaseSelectionContext() {
        selectionContext = false;
    }

    /**
     * Clears the pair but leaves sorting mode on, so another move can be picked.
     */
    public void releaseSortingContextResources() {
        gameToMove = null;
        gameToReorder = null;
    }

    public void releaseSortingContext() {

        releaseSortingContextResources();

        sortingContext = false;

    }

    /**
     * Writes a new position for every listed game. The moved game takes the target's position, the
     * target shifts one step back toward where the moved game came from, and the rest get
     * positions from SortingHelper.getNewPosition. Returns false for fewer than two games, a
     * missing pair, equal positions or any exception during the writes.
     */
    public boolean sortItems(Game gameToMove, Game gameToReorder) {

        boolean sorted = true;

        try {
            if (mListGames == null || mListGames.size() <= 1 || gameToMove == null || gameToReorder == null) {
                return false;
            }

            // Generate new position
            long newIndex = gameToReorder.getPosition();

            // If item-to-move is located before item-to-reorder, the reordered item goes to new position - 1, else to new position + 1
            long extraIndex = newIndex;
            // Example: moving position 5 onto position 2 gives newIndex 2 and extraIndex 3; moving
            // 1 onto 4 gives newIndex 4 and extraIndex 3.
            if (gameToMove.getPosition() < gameToReorder.getPosition()) {
                extraIndex = extraIndex - 1;
            } else if (gameToMove.getPosition() > gameToReorder.getPosition()) {
                extraIndex = extraIndex + 1;
            } else {
                return false;
            }

            long previousIndex = 0;
            long nextIndex;

            for (int i = 0; i < mListGames.size(); i++) {

                Game game = mListGames.get(i);
                if (game.getId() == gameToMove.getId()) {
                    // Move games
                    mGameDao.updateGame(newIndex, game.getId(), "position");
                } else if (game.getId() == gameToReorder.getId()) {
                    // Reorder games
                    mGameDao.updateGame(extraIndex, game.getId(), "position");
                } else {
                    nextIndex = SortingHelper.getNewPosition(previousIndex, newIndex, extraIndex);
                    mGameDao.updateGame(nextIndex, game.getId(), "position");
                    // The next call starts from one past the position just given out.
                    previousIndex = nextIndex + 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            sorted = false;
        }
        return sorted;

    }

    /**
     * Reads only the last entry: e.g. a last index of 7 gives 8, and a null or empty list gives 0.
     * A larger index earlier in the list is not looked at.
     */
    public static long getNextListIndex(List<Game> games) {

        long nextListIndex = 0;

        try {
            if (games != null && games.size() > 0) {
                int lastItemPosition = games.size() - 1;
                nextListIndex = games.get(lastItemPosition).getIndex() + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nextListIndex;

    }

    /**
     * Yes runs the action and then dismisses, No only dismisses; a null runnable makes Yes act
     * like No.
     */
    private void showDialogConfirmation(Runnable runnable, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) {
                    runnable.run();
                }
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Sends each registered action to a handler for the game at the POSITION extra. Both team
     * templates must load, or the broadcast is dropped, even for actions that do not use the
     * names.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                String action = intent.getAction();

                Bundle extras = intent.getExtras();
                int position = -1;
                Game game = null;
                // A missing extra or a POSITION of -1 leaves game null and the broadcast is
                // dropped. The game is looked up through the adapter, so POSITION must be an
                // adapter position.
                if (extras != null) {
                    position = extras.getInt("POSITION", -1);
                    if (position != -1) {
                        game = mAdapter.getItem(position);
                    }
                }

                if (game == null) {
                    return;
                }

                Template team1 = mTemplateDao.getTemplateById(game.getTeam1Id());
                Template team2 = mTemplateDao.getTemplateById(game.getTeam2Id());

                if (team1 == null || team2 == null) {
                    return;
                }

                String team1Name = team1.getName();
                String team2Name = team2.getName();

                // GAME_PREVIEW is registered but has no handler here. The PLUS actions step by the
                // group's increment value.
                switch (action) {

                    case "com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS_1":
                        showItemOptionsSelector("value_1", game, game.getValue1(), team1Name, position);
                        break;

                    case "com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS_2":
                        showItemOptionsSelector("value_2", game, game.getValue2(), team2Name, position);
                        break;

                    case "com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS":
                        showItemOptionsSelector(game, position);
                        break;

                    case "com.belrorio.tournamentmanager.PLUS_1":
                        performPlus1ButtonAction(game, game.getGroup().getIncrementValue(), position);
                        break;

                    case "com.belrorio.tournamentmanager.PLUS_2":
                        performPlus2ButtonAction(game, game.getGroup().getIncrementValue(), position);
                        break;

                    case "com.belrorio.tournamentmanager.GAME_PREVIEW":
                        break;

                }

            } catch (Exception e) {
                // Any exception during lookup or handling is printed and the broadcast ignored, so
                // it does not reach the framework.
                e.printStackTrace();
            }

        }

    }

}
