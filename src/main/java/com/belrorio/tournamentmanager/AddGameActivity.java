/*
 * Screen for creating a game in a group or editing one passed in as a serialized Game. onCreate
 * reads the group details and the optional game from the intent extras, fills the fields from the
 * game if there is one, and only then attaches the change listeners. Text edits and colour taps
 * set the static dataChanged flag, which decides whether the back key or the up button asks before
 * leaving. Saving runs validate, which parses the fields into the shared current* fields, then
 * createNewGame or updateExistingGame writes them through GameDAO, opens ListGamesActivity with
 * CLEAR_TOP and finishes. The DAO is created in onCreate and closed from onDestroy.
 */
package com.belrorio.tournamentmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.util.Globals;

public class AddGameActivity extends AppCompatActivity implements ActivityDynamics {

	public static final String TAG = "AddGameActivity";
	/**
	 * Static, so one value is shared by every instance of this class; onCreate resets it to false,
	 * and any text edit or colour tap sets it to true.
	 */
	public static boolean dataChanged = false;
	private Toolbar tTopBar;
	private Activity activity;
	private Game mGame;
	private GameDAO mGameDao;

	private HorizontalScrollView hColors;
	private LinearLayout lColors;
	private EditText eName;
	private EditText eDescription;
	private EditText eMinValue;
	private EditText eMaxValue;
	private EditText eIncrementValue;
	private EditText eStartValue;
	Resources res;

	/**
	 * Working copy of the game: validate overwrites the parsed values, and createNewGame or
	 * updateExistingGame passes them to the DAO.
	 */
	private String currentName = "";
	private String currentDescription = "";
	/**
	 * Starts as red, is replaced by the group colour from the extras, then by a loaded game's own
	 * colour, and finally by any colour the user taps.
	 */
	private String currentColor = "red";
	private int currentCompleted = 0;
	private int currentLocked = 0;
	private int currentMinValue = 0;
	private int currentMaxValue = 0;
	/**
	 * Defaults to 1, and validate also replaces any increment of zero or less with 1.
	 */
	private int currentIncrementValue = 1;
	/**
	 * Only a loaded game sets these; createNewGame passes 0 for both instead.
	 */
	private int currentValue1 = 0;
	private int currentValue2 = 0;
	private int currentStartValue = 0;
	/**
	 * Only a loaded game sets this; a new game gets mListIndex from the extras instead.
	 */
	private long currentIndex = 0L;

	/**
	 * Group details from the extras; without extras the id stays -1, the names stay empty and the
	 * colour stays red.
	 */
	private long mGroupId = -1L;
	private String mGroupName = "";
	private String mGroupName1 = "";
	private String mGroupName2 = "";
	private String mGroupColor = "red";
	/**
	 * Stays -1 until a game is loaded; updateExistingGame identifies the row by it.
	 */
	private long mGameId = -1L;
	private int mListSize;
	private long mListIndex;

	/**
	 * True until onCreate loads a game; it selects the exit prompt wording and tells validate
	 * whether to keep the loaded flags.
	 */
	boolean newGame = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_game);
		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity = this;
		res = getResources();
		// The DAO opened here stays open for the life of the screen and is closed by
		// releaseResources.
		mGameDao = new GameDAO(activity);
		// The EditTexts must be found before the prefill below calls setText on them and before
		// setListeners attaches watchers.
		initViews();
		initColorsView();
		Intent caller = getIntent();
		Bundle bundle = caller.getExtras();
		// Without extras mGame stays null, so the screen opens in add mode for group -1.
		if (bundle != null) {
			mGroupId = bundle.getLong("extra_key_selected_group_id", -1L);
			mGroupName = bundle.getString("extra_key_selected_group_name", "");
			mGroupName1 = bundle.getString("extra_key_selected_group_name_1", "");
			mGroupName2 = bundle.getString("extra_key_selected_group_name_2", "");
			mGroupColor = bundle.getString("extra_key_selected_group_color", "red");
			mGame = (Game) caller.getSerializableExtra("game");
			mListSize = bundle.getInt("extra_list_size", 0);
			mListIndex = bundle.getLong("extra_list_index", 0L);
			currentColor = mGroupColor;
		}
		// Cleared here because the static flag may still be true from an earlier instance of this
		// screen.
		dataChanged = false;
		if (mGame != null) {
			activity.setTitle(res.getString(R.string.edit_game) + " (" + mGroupName + ")");
			mGameId = mGame.getId();
			eName.setText(mGame.getName());
			eDescription.setText(mGame.getDescription());
			eMinValue.setText(String.valueOf(mGame.getMinValue()));
			eMaxValue.setText(String.valueOf(mGame.getMaxValue()));
			eIncrementValue.setText(String.valueOf(mGame.getIncrementValue()));
			eStartValue.setText(String.valueOf(mGame.getStartValue()));
			// Replaces the group colour set just above with the game's own colour.
			currentColor = mGame.getColor();
			currentCompleted = mGame.getCompleted();
			currentLocked = mGame.getLocked();
			currentMinValue = mGame.getMinValue();
			currentMaxValue = mGame.getMaxValue();
			currentIncrementValue = mGame.getIncrementValue();
			currentValue1 = mGame.getValue1();
			currentValue2 = mGame.getValue2();
			currentStartValue = mGame.getStartValue();
			currentIndex = mGame.getIndex();
			// Editing opens with the keyboard hidden. newGame set to false marks this as an
			// edit, which selects the exit prompt wording.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			newGame = false;
		} else {
			activity.setTitle(res.getString(R.string.add_new_game) + " (" + mGroupName + ")");
		}
		// Watchers are attached only after the prefill, so the setText calls above do not mark the
		// data as changed.
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setListeners() {
		// Each of the six fields gets the same kind of watcher: any edit clears the error that
		// validate may have set on that field and marks the data as changed.
		eName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				eName.setError(null);
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		eDescription.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				eDescription.setError(null);
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		eMinValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				eMinValue.setError(null);
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		eMaxValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				eMaxValue.setError(null);
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		eIncrementValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				eIncrementValue.setError(null);
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		eStartValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				eStartValue.setError(null);
				dataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DAO after the framework's own teardown.
		releaseResources();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the system does not close the screen;
		// onKeyDownAction decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used by both the back key and the toolbar's up button: with no changes it finishes at once,
	 * otherwise it asks, using the wizard wording for a new game and the changed-data wording for
	 * an edit.
	 */
	public void onKeyDownAction() {
		if (dataChanged) {
			if (newGame) {
				showExitDialogConfirmation(res.getString(R.string.wizard_exit));
			} else {
				showExitDialogConfirmation(res.getString(R.string.service_changed_exit));
			}
		} else {
			finish();
		}
	}

	/**
	 * Yes finishes the screen and drops the unsaved input; No only closes the dialog and keeps the
	 * screen open.
	 */
	private void showExitDialogConfirmation(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.exit));
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void initViews() {
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);
		eMinValue = findViewById(R.id.eMinValue);
		eMaxValue = findViewById(R.id.eMaxValue);
		eIncrementValue = findViewById(R.id.eIncrementValue);
		eStartValue = findViewById(R.id.eStartValue);
	}

	/**
	 * Builds one tappable circle per entry of colors_array inside the horizontal scroller.
	 */
	private void initColorsView() {
		hColors = findViewById(R.id.hColors);
		lColors = new LinearLayout(this);
		lColors.setOrientation(LinearLayout.HORIZONTAL);
		int imageSize = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		int imagePadding = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);
		final String[] colorsArray = res.getStringArray(R.array.colors_array);
		for (int i = 0; i < colorsArray.length; i++) {
			ImageView colorCircle = new ImageView(this);
			// The tag holds the circle's index into colorsArray, which the click handler reads
			// back to pick the colour name.
			colorCircle.setTag(i);
			// The drawable is found by name: the colour name plus "_500_circle_drawable", so a
			// colour named red would map to red_500_circle_drawable.
			colorCircle.setImageResource(res.getIdentifier(colorsArray[i] + "_500_circle_drawable",
					"drawable", getPackageName()));
			colorCircle.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
			colorCircle.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
			colorCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int index = (int) view.getTag();
					currentColor = colorsArray[index];
					// Shows the picked colour's name as feedback, since the circles themselves
					// show no selection.
					Globals.showToastMessage(currentColor, activity);
					dataChanged = true;
				}
			});
			lColors.addView(colorCircle);
		}
		hColors.addView(lColors);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_add_game, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the toolbar's up arrow, handled like the back key.
		switch (item.getItemId()) {
			case android.R.id.home:
				onKeyDownAction();
				break;
			// With a loaded game, saving first asks whether to update it or add the input as a new
			// game; otherwise the game is added directly.
			case R.id.saveGame:
				if (mGame != null) {
					showConfirmation(Globals.getStringFromResources(R.string.save, activity));
				} else {
					addGame(newGame);
				}
				break;
		}
		return false;
	}

	/**
	 * The parameter shadows the newGame field; the "add new" choice in showConfirmation passes
	 * true even while a game is loaded.
	 */
	private boolean validate(boolean newGame) {

		// All parsed fields are reset before parsing, so a failed attempt never leaves values from
		// an earlier attempt behind. A new game starts open and unlocked; an update keeps the
		// loaded game's completed and locked flags.
		currentName = "";
		currentDescription = "";
		// When newGame is false, mGame must be the loaded game, because its flags are read here.
		currentCompleted = newGame ? 0 : mGame.getCompleted();
		currentLocked = newGame ? 0 : mGame.getLocked();
		currentMinValue = 0;
		currentMaxValue = 0;
		currentIncrementValue = 1;
		currentStartValue = 0;

		Editable name = eName.getText();
		Editable description = eDescription.getText();
		Editable minValue = eMinValue.getText();
		Editable maxValue = eMaxValue.getText();
		Editable incrementValue = eIncrementValue.getText();
		Editable startValue = eStartValue.getText();

		int minValueNumber;
		int maxValueNumber;
		int incrementValueNumber;
		int startValueNumber;

		// The fields are parsed in the order min, max, increment, start, and parsing stops at the
		// first failure, which sets an error on that field and returns false. When
		// Globals.isValidValue rejects a field, the default is used without parsing. For example,
		// "12" gives 12, but "99999999999" does not fit in an int, so Integer.valueOf throws and
		// the min field shows value_out_of_range.
		try {
			minValueNumber = Globals.isValidValue(minValue) ? Integer.valueOf(minValue.toString()) : 0;
		} catch (Exception ignored) {
			eMinValue.setError(res.getString(R.string.value_out_of_range));
			return false;
		}

		try {
			maxValueNumber = Globals.isValidValue(maxValue) ? Integer.valueOf(maxValue.toString()) : 0;
		} catch (Exception ignored) {
			eMaxValue.setError(res.getString(R.string.value_out_of_range));
			return false;
		}

		try {
			incrementValueNumber = Globals.isValidValue(incrementValue) ? Integer.valueOf(incrementValue.toString()) : 1;
		} catch (Exception ignored) {
			eIncrementValue.setError(res.getString(R.string.value_out_of_range));
			return false;
		}

		try {
			startValueNumber = Globals.isValidValue(startValue) ? Integer.valueOf(startValue.toString()) : 0;
		} catch (Exception ignored) {
			eStartValue.setError(res.getString(R.string.value_out_of_range));
			return false;
		}
		// Name and description are taken exactly as typed; no field blocks saving unless a number
		// fails to parse.
		currentName = name.toString();
		currentDescription = description.toString();
		currentMinValue = minValueNumber;
		currentMaxValue = maxValueNumber;
		currentIncrementValue = incrementValueNumber;
		// For example, an increment of "0" or "-5" parses without error and is then replaced by 1.
		if (currentIncrementValue <= 0) {
			currentIncrementValue = 1;
		}
		currentStartValue = startValueNumber;

		return true;
	}

	/**
	 * Any exception from validating or creating is only printed, and the screen stays open with
	 * the input kept.
	 */
	private void addGame(final boolean newGame) {
		try {
			if (validate(newGame)) {
				createNewGame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new game starts with value1 and value2 at 0 and takes its list position from mListIndex;
	 * the unnamed arguments are passed fixed defaults.
	 */
	public void createNewGame() {
		// create new game in group
		Game gameFromDb = mGameDao.createGame(currentName, // name
				currentDescription, // description
				currentColor, // color
				currentCompleted, // completed
				currentLocked, // locked
				currentMinValue, //min
				currentMaxValue, //max
				currentIncrementValue, //incrementValue
				0, //value1
				0, //value2
				currentStartValue, //startValue
				mListIndex, //index
				"",
				0,
				-1L,
				-1L,
				-1,
				-1,
				-1,
				mGroupId, // group id
				null);
		// Returns the new game's id under extra_key_new_game, together with every group extra
		// received in onCreate.
		Bundle bundle = new Bundle();
		bundle.putLong("extra_key_new_game", gameFromDb.getId());
		bundle.putLong("extra_key_selected_group_id", mGroupId);
		bundle.putString("extra_key_selected_group_name", mGroupName);
		bundle.putString("extra_key_selected_group_name_1", mGroupName1);
		bundle.putString("extra_key_selected_group_name_2", mGroupName2);
		bundle.putString("extra_key_selected_group_color", mGroupColor);
		Globals.hideKeyboard(activity, eName);
		// CLEAR_TOP is passed through Globals.startGenericActivity; finish then removes this
		// screen so back does not return to the form.
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGamesActivity.class);
		finish();
	}

	/**
	 * Passes the newGame field, which is false in edit mode, so validate keeps the loaded
	 * completed and locked flags.
	 */
	private void updateGame() {
		try {
			if (validate(newGame)) {
				updateExistingGame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the loaded game's value1, value2, index and flags, so editing the settings does not
	 * reset its stored values, its lock or its position in the list.
	 */
	public void updateExistingGame() {
		// update existing game in group
		mGameDao.updateGame(currentName, // name
				currentDescription, // description
				currentColor, // color
				currentCompleted, // completed
				currentLocked, // locked
				currentMinValue, //min
				currentMaxValue, //max
				currentIncrementValue, //incrementValue
				currentValue1, //value1
				currentValue2, //value2
				currentStartValue, //startValue
				currentIndex, //index
				"",
				mGameId, // game id
				mGroupId // group id
		);

		// Unlike createNewGame, only the group id and group name go back, not the second and third
		// names or the group colour.
		Bundle bundle = new Bundle();
		bundle.putLong("extra_key_new_game", mGameId);
		bundle.putLong("extra_key_selected_group_id", mGroupId);
		bundle.putString("extra_key_selected_group_name", mGroupName);
		Globals.hideKeyboard(activity, eName);
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGamesActivity.class);
		finish();
	}

	/**
	 * Item 0 updates the loaded game. Item 1 calls addGame(true), which saves the form as a
	 * separate game with completed and locked reset to 0 and value1 and value2 at 0, leaving the
	 * loaded game unchanged.
	 */
	public void showConfirmation(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message);
		builder.setItems(
				new CharSequence[]{Globals.getStringFromResources(R.string.update, activity),
						Globals.getStringFromResources(R.string.add_new_game, activity)},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								updateGame();
								break;
							case 1:
								addGame(true);
								break;
						}
					}
				});
		builder.show();
	}

	@Override
	public void releaseResources() {
		// Closes the DAO opened in onCreate; onDestroy calls this, so the DAO must not be used
		// after the screen is destroyed.
		mGameDao.close();
	}
}
