/*
 * Collects a group's name, description, increment and colour, and writes them through GroupDAO.
 * onCreate sets the layout from getLayoutId, builds the colour row, fills the fields in loadForm
 * from the intent extras, and then attaches watchers to the fields from getFields. A subclass
 * overrides those hooks, along with isEditing, save and releaseResources, to reuse this flow. The
 * static dataChanged flag is set by typing or by a colour tap, and it makes back and up ask before
 * leaving. save returns to the group list with the saved id and then finishes this form.
 */
package com.belrorio.tournamentmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.model.Group;
import com.belrorio.tournamentmanager.util.Globals;

/**
 * Form that adds a group (tournament) or edits the one passed under "group". The team form
 * extends it with its own fields.
 */
public class AddGroupActivity extends AppCompatActivity implements ActivityDynamics {

	public static final String TAG = "AddGroupActivity";
	/**
	 * It is static, so one value is shared by this form and its subclass; onCreate resets it
	 * before the fields are filled.
	 */
	public static boolean dataChanged = false;
	protected Activity activity;
	/**
	 * This is null when adding; save updates this group's row when it is set and creates a new row
	 * otherwise.
	 */
	private Group mGroup;
	private GroupDAO mGroupDao;

	protected EditText eName;
	protected EditText eDescription;
	protected EditText eIncrementValue;
	/**
	 * It must be set before initColorsView and loadForm run, because both read dimensions and
	 * strings from it.
	 */
	Resources res;

	/**
	 * Holds a name from colors_array; editing a group starts from its stored colour, and the value
	 * is saved as it is.
	 */
	protected String currentColor = "red";
	/**
	 * Read from the extras with 0 as the default, and used only when a group is created.
	 */
	private long mListIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any layout returned here must still contain tTopBar, eName, eDescription,
		// eIncrementValue and hColors, because they are looked up by those ids below.
		setContentView(getLayoutId());
		Toolbar tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity = this;
		res = getResources();
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);
		eIncrementValue = findViewById(R.id.eIncrementValue);
		initColorsView();
		dataChanged = false;
		Bundle bundle = getIntent().getExtras();
		// An empty bundle lets loadForm read its defaults when the intent has no extras.
		loadForm(bundle != null ? bundle : new Bundle());
		// Listeners come after the fields are filled, so only the user's edits count as changes.
		for (final EditText field : getFields()) {
			field.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// As soon as the field is edited, this clears any out-of-range mark that
					// parseValue may have set.
					field.setError(null);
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
	}

	protected int getLayoutId() {
		return R.layout.activity_add_group;
	}

	/**
	 * Only the fields returned here get the watcher, so a subclass must list its own fields too,
	 * or their edits won't trigger the exit prompt.
	 */
	protected EditText[] getFields() {
		return new EditText[]{eName, eDescription, eIncrementValue};
	}

	/**
	 * Fills the form from the extras: the group to edit, or the list index a new group takes.
	 */
	protected void loadForm(Bundle bundle) {
		// The DAO is opened here, so a subclass that overrides loadForm without calling super
		// never opens it and must also override releaseResources.
		mGroupDao = new GroupDAO(activity);
		mGroup = (Group) bundle.getSerializable(ListGroupsActivity.EXTRA_GROUP);
		mListIndex = bundle.getLong(ListGroupsActivity.EXTRA_LIST_INDEX, 0L);
		if (mGroup != null) {
			activity.setTitle(res.getString(R.string.edit_group));
			eName.setText(mGroup.getName());
			eDescription.setText(mGroup.getDescription());
			eIncrementValue.setText(String.valueOf(mGroup.getIncrementValue()));
			currentColor = mGroup.getColor();
		} else {
			activity.setTitle(res.getString(R.string.add_new_group));
		}
	}

	protected boolean isEditing() {
		return mGroup != null;
	}

	/**
	 * Adds one tappable circle per colors_array entry and finds each drawable by name: for
	 * example, "red" looks up red_500_circle_drawable in this package.
	 */
	private void initColorsView() {
		HorizontalScrollView hColors = findViewById(R.id.hColors);
		LinearLayout lColors = new LinearLayout(this);
		int imageSize = res.getDimensionPixelSize(R.dimen.header_circle_radius);
		int imagePadding = res.getDimensionPixelSize(R.dimen.notification_module_padding_small);
		final String[] colorsArray = res.getStringArray(R.array.colors_array);
		for (final String color : colorsArray) {
			ImageView colorCircle = new ImageView(this);
			colorCircle.setImageResource(res.getIdentifier(color + "_500_circle_drawable", "drawable", getPackageName()));
			colorCircle.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
			colorCircle.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
			colorCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap only records the colour, shows its name in a toast and counts as a
					// change; no circle is drawn as selected.
					currentColor = color;
					Globals.showToastMessage(currentColor, activity);
					dataChanged = true;
				}
			});
			lColors.addView(colorCircle);
		}
		// The circles share one LinearLayout because a HorizontalScrollView holds a single direct
		// child.
		hColors.addView(lColors);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownAction();
			// Returning true consumes the back key, so the activity is not closed before
			// onKeyDownAction decides.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back and up ask before unsaved changes are dropped, with the wording of AddGameActivity.
	 */
	public void onKeyDownAction() {
		if (!dataChanged) {
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.exit));
		// Edits and new groups get different wording.
		builder.setMessage(res.getString(isEditing() ? R.string.service_changed_exit : R.string.wizard_exit));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		// The no button has no listener, so it only closes the dialog and the form stays open.
		builder.setNeutralButton(android.R.string.no, null);
		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Shares the game form's menu; its saveGame item runs save.
		getMenuInflater().inflate(R.menu.menu_add_game, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onKeyDownAction();
		} else if (id == R.id.saveGame) {
			save();
		}
		return false;
	}

	/**
	 * An empty field gives its default; text outside the int range marks the field and gives null.
	 */
	protected Integer parseValue(EditText field, int defaultValue) {
		Editable text = field.getText();
		try {
			// Integer.valueOf throws for text beyond the int range: for example, "3000000000"
			// exceeds 2147483647, so the field gets an error and null is returned, and callers
			// stop on null.
			return Globals.isValidValue(text) ? Integer.valueOf(text.toString()) : defaultValue;
		} catch (Exception ignored) {
			field.setError(res.getString(R.string.value_out_of_range));
			return null;
		}
	}

	/**
	 * An empty increment gives 1 and zero or below is stored as 1, as in the game form; text
	 * outside the int range marks the field and gives null.
	 */
	protected Integer parseIncrement() {
		Integer increment = parseValue(eIncrementValue, 1);
		// For example, "0" or "-5" gives 1, "3" gives 3, and null passes through unchanged.
		return increment != null && increment <= 0 ? Integer.valueOf(1) : increment;
	}

	/**
	 * Saves nothing while a field is out of range.
	 */
	protected void save() {
		// Parsing comes first, so nothing is written when the increment is out of range.
		Integer increment = parseIncrement();
		if (increment == null) {
			return;
		}
		String name = eName.getText().toString();
		String description = eDescription.getText().toString();
		long groupId;
		if (mGroup != null) {
			groupId = mGroup.getId();
			// An update keeps the group's stored index and icon.
			mGroupDao.updateGroup(name, increment, description, currentColor, mGroup.getIndex(), groupId, mGroup.getIcon());
		} else {
			// A new group gets mListIndex and an empty icon, and its id is read from the returned
			// Group.
			groupId = mGroupDao.createGroup(name, increment, description, currentColor, mListIndex, "").getId();
		}
		Bundle bundle = new Bundle();
		// The list screen receives the saved id under EXTRA_NEW_GROUP.
		bundle.putLong(ListGroupsActivity.EXTRA_NEW_GROUP, groupId);
		Globals.hideKeyboard(activity, eName);
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListGroupsActivity.class);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public void releaseResources() {
		// Closes the DAO opened in loadForm.
		mGroupDao.close();
	}
}
