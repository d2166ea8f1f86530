/*
 * Reuses the group form's flow by overriding its hooks: the game layout, three more watched
 * fields, a loadForm that reads the selected group and the team to edit, an isEditing that tests
 * the team, and a save that writes through TemplateDAO. loadForm never calls super, so the group
 * DAO is never opened, and releaseResources closes the template and model DAOs instead. After
 * saving, the team list is reopened with the group's id, name and colour so that it shows the same
 * group.
 */
package com.belrorio.tournamentmanager;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.belrorio.tournamentmanager.dao.ModelDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.Globals;

/**
 * Form that adds a team to a group or edits the one passed under "template". It has the fields of
 * the game form and the group form's colour row, validation and exit prompt.
 */
public class AddTemplateActivity extends AddGroupActivity {

	public static final String TAG = "AddTemplateActivity";
	private Template mTemplate;
	private TemplateDAO mTemplateDao;
	private ModelDAO mModelDao;

	private EditText eMinValue;
	private EditText eMaxValue;
	private EditText eStartValue;

	/**
	 * The team's group, read from the extras, or -1 when absent; both the duplicate check and the
	 * writes use it.
	 */
	private long mGroupId = -1L;
	private String mGroupName = "";
	/**
	 * This is sent back to the team list; when a team is being edited, its own group's colour
	 * replaces it.
	 */
	private String mGroupColor = "red";
	/**
	 * A count supplied by the caller, used as a new team's index.
	 */
	private int mListSize;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_game;
	}

	@Override
	protected EditText[] getFields() {
		return new EditText[]{eName, eDescription, eMinValue, eMaxValue, eIncrementValue, eStartValue};
	}

	@Override
	protected void loadForm(Bundle bundle) {
		mTemplateDao = new TemplateDAO(activity);
		mModelDao = new ModelDAO(activity);
		// These fields are found here because onCreate calls loadForm before getFields; if they
		// were looked up later, getFields would return null fields.
		eMinValue = findViewById(R.id.eMinValue);
		eMaxValue = findViewById(R.id.eMaxValue);
		eStartValue = findViewById(R.id.eStartValue);
		mGroupId = bundle.getLong(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1L);
		mGroupName = bundle.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, "");
		mGroupColor = bundle.getString(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, "red");
		mTemplate = (Template) bundle.getSerializable(ListTemplatesActivity.EXTRA_TEMPLATE);
		mListSize = bundle.getInt(ListTemplatesActivity.EXTRA_LIST_SIZE, 0);
		// A new team starts with its group's colour, while an edited team takes its own colour
		// below.
		currentColor = mGroupColor;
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
	}

	@Override
	protected boolean isEditing() {
		return mTemplate != null;
	}

	@Override
	protected void save() {
		// Each step runs only if the previous one produced a value, so parsing stops at the first
		// out-of-range field and only that field is marked. An empty min, max or start gives 0,
		// and an empty increment gives 1.
		Integer minValue = parseValue(eMinValue, 0);
		Integer maxValue = minValue == null ? null : parseValue(eMaxValue, 0);
		Integer increment = maxValue == null ? null : parseIncrement();
		Integer startValue = increment == null ? null : parseValue(eStartValue, 0);
		if (startValue == null) {
			return;
		}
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
			// An update keeps the team's completion, lock, current value, index and icon.
			mTemplateDao.updateTemplate(name, description, currentColor, mTemplate.getCompleted(), mTemplate.getLocked(),
					minValue, maxValue, increment, mTemplate.getValue(), startValue, mTemplate.getIndex(),
					mTemplate.getIcon(), templateId, mGroupId);
		} else {
			// A new team starts with 0 for completion, lock and value, and takes index mListSize,
			// placing it after the teams already counted.
			templateId = mTemplateDao.createTemplate(name, description, currentColor, 0, 0, minValue, maxValue,
					increment, 0, startValue, mListSize, "", mGroupId, null).getId();
			// The name is also passed to ModelDAO.createNewModel with an empty description.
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
	public void releaseResources() {
		// Both DAOs were opened in loadForm.
		mTemplateDao.close();
		mModelDao.close();
	}
}
