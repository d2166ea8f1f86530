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
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.tournamentmanager.dao.ModelDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.Globals;

/**
 * Form that adds a team to a group or edits the one passed under "template". It shares the game
 * form's layout, validation and exit prompt.
 */
public class AddTemplateActivity extends AppCompatActivity implements ActivityDynamics {

	public static final String TAG = "AddTemplateActivity";
	public static boolean dataChanged = false;
	private Activity activity;
	private Template mTemplate;
	private TemplateDAO mTemplateDao;
	private ModelDAO mModelDao;

	private EditText eName;
	private EditText eDescription;
	private EditText eMinValue;
	private EditText eMaxValue;
	private EditText eIncrementValue;
	private EditText eStartValue;
	Resources res;

	private String currentColor = "red";
	private long mGroupId = -1L;
	private String mGroupName = "";
	private String mGroupColor = "red";
	private int mListSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_game);
		Toolbar tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity = this;
		res = getResources();
		mTemplateDao = new TemplateDAO(activity);
		mModelDao = new ModelDAO(activity);
		eName = findViewById(R.id.eName);
		eDescription = findViewById(R.id.eDescription);
		eMinValue = findViewById(R.id.eMinValue);
		eMaxValue = findViewById(R.id.eMaxValue);
		eIncrementValue = findViewById(R.id.eIncrementValue);
		eStartValue = findViewById(R.id.eStartValue);
		initColorsView();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mGroupId = bundle.getLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1L);
			mGroupName = bundle.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, "");
			mGroupColor = bundle.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, "red");
			mTemplate = (Template) bundle.getSerializable(ListTemplatesActivity.EXTRA_TEMPLATE);
			mListSize = bundle.getInt(ListTemplatesActivity.EXTRA_LIST_SIZE, 0);
			currentColor = mGroupColor;
		}
		dataChanged = false;
		if (mTemplate != null) {
			activity.setTitle(res.getString(R.string.edit_team) + " (" + mGroupName + ")");
			eName.setText(mTemplate.getName());
			eDescription.setText(mTemplate.getDescription());
			eMinValue.setText(String.valueOf(mTemplate.getMinValue()));
			eMaxValue.setText(String.valueOf(mTemplate.getMaxValue()));
			eIncrementValue.setText(String.valueOf(mTemplate.getIncrementValue()));
			eStartValue.setText(String.valueOf(mTemplate.getStartValue()));
			currentColor = mTemplate.getColor();
			if (mTemplate.getGroup() != null) {
				mGroupColor = mTemplate.getGroup().getColor();
			}
		} else {
			activity.setTitle(res.getString(R.string.add_team) + " (" + mGroupName + ")");
		}
		// Listeners come after the fields are filled, so only the user's edits count as changes.
		for (final EditText field : new EditText[]{eName, eDescription, eMinValue, eMaxValue, eIncrementValue, eStartValue}) {
			field.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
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
					currentColor = color;
					Globals.showToastMessage(currentColor, activity);
					dataChanged = true;
				}
			});
			lColors.addView(colorCircle);
		}
		hColors.addView(lColors);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onKeyDownAction() {
		if (!dataChanged) {
			finish();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.exit));
		builder.setMessage(res.getString(mTemplate == null ? R.string.wizard_exit : R.string.service_changed_exit));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNeutralButton(android.R.string.no, null);
		builder.create().show();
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
			onKeyDownAction();
		} else if (id == R.id.saveGame) {
			saveTemplate();
		}
		return false;
	}

	/**
	 * An empty field gives its default (0, or 1 for the increment); text outside the int range
	 * marks the field and gives null.
	 */
	private Integer parseValue(EditText field, int defaultValue) {
		Editable text = field.getText();
		try {
			return Globals.isValidValue(text) ? Integer.valueOf(text.toString()) : defaultValue;
		} catch (Exception ignored) {
			field.setError(res.getString(R.string.value_out_of_range));
			return null;
		}
	}

	private void saveTemplate() {
		Integer minValue = parseValue(eMinValue, 0);
		Integer maxValue = minValue == null ? null : parseValue(eMaxValue, 0);
		Integer incrementValue = maxValue == null ? null : parseValue(eIncrementValue, 1);
		Integer startValue = incrementValue == null ? null : parseValue(eStartValue, 0);
		if (startValue == null) {
			return;
		}
		// A zero or negative step is stored as 1, as in the game form.
		int increment = incrementValue <= 0 ? 1 : incrementValue;
		String name = eName.getText().toString();
		String description = eDescription.getText().toString();

		// A name the group already has is refused, as the teams screen's own add button does.
		long existingId = mTemplateDao.templateExists(name, mGroupId);
		if (existingId != -1 && (mTemplate == null || existingId != mTemplate.getId())) {
			Toast.makeText(this, "\"" + name + "\" " + res.getString(R.string.template_already_exists), Toast.LENGTH_LONG).show();
			return;
		}

		long templateId;
		if (mTemplate != null) {
			templateId = mTemplate.getId();
			mTemplateDao.updateTemplate(name, description, currentColor, mTemplate.getCompleted(), mTemplate.getLocked(),
					minValue, maxValue, increment, mTemplate.getValue(), startValue, mTemplate.getIndex(),
					mTemplate.getIcon(), templateId, mGroupId);
		} else {
			templateId = mTemplateDao.createTemplate(name, description, currentColor, 0, 0, minValue, maxValue,
					increment, 0, startValue, mListSize, "", mGroupId, null).getId();
			mModelDao.createNewModel(name, "", 1);
		}

		Bundle bundle = new Bundle();
		bundle.putLong(ListTemplatesActivity.EXTRA_NEW_TEMPLATE, templateId);
		bundle.putLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, mGroupId);
		bundle.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, mGroupName);
		bundle.putString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, mGroupColor);
		Globals.hideKeyboard(activity, eName);
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, ListTemplatesActivity.class);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}

	@Override
	public void releaseResources() {
		mTemplateDao.close();
		mModelDao.close();
	}
}
