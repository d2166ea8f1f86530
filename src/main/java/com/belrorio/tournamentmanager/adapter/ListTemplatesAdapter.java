/*
 * Binds a list of Template objects to the rows of a list view and turns taps on each row into
 * broadcasts. getView inflates a row or reuses one, and caches its child views in a ViewHolder
 * stored as the row's tag. It fills the texts and visibilities from the template at that position,
 * then gives the row and both buttons one background chosen from the template's value and group.
 * Each click or long click sends an Intent whose action names the gesture and whose "POSITION"
 * extra is the row index, so whatever receives that action decides what happens.
 */
package com.belrorio.tournamentmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrorio.tournamentmanager.R;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.DateHelper;
import com.belrorio.tournamentmanager.util.Globals;
import com.belrorio.tournamentmanager.util.ThemeHelper;

import java.util.List;

public class ListTemplatesAdapter extends BaseAdapter {

	public static final String TAG = "ListTemplatesAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Backing list, held by the same reference the caller passed in; it may be null, which the
	 * count and lookup methods treat as an empty list.
	 */
	private List<Template> mItems;
    private Resources res;
    /**
     * Only handed to ThemeHelper while the row color is picked.
     */
    private TemplateDAO mTemplateDao;

	public ListTemplatesAdapter(Context context, List<Template> items, TemplateDAO templateDao) {
		setItems(items);
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.res = context.getResources();
		this.mTemplateDao = templateDao;
	}

	@Override
	public int getCount() {
		// A null or empty list yields 0, so the list shows no rows.
		return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
	}

	@Override
	public Template getItem(int position) {
		// Returns null for a null or empty list; for a non-empty list, an index outside 0..size-1
		// makes List.get throw IndexOutOfBoundsException.
		return (getItems() !=null && !getItems().isEmpty()) ? getItems().get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the template's database id as the row id; with a null or empty list it falls back
		// to the position itself.
		return (getItems() !=null && !getItems().isEmpty()) ? getItems().get(position).getId() : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// children are looked up once; later binds of a reused row read them back from the tag
		// instead of calling findViewById again.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_template, parent, false);

			viewHolder = new ViewHolder();
            viewHolder.vItem = convertView.findViewById(R.id.vItem);
			viewHolder.tPosition = convertView.findViewById(R.id.tPosition);
			viewHolder.tValue = convertView.findViewById(R.id.tValue);
			viewHolder.tName = convertView.findViewById(R.id.tName);
			viewHolder.tDescription = convertView.findViewById(R.id.tDescription);
			viewHolder.tDate = convertView.findViewById(R.id.tDate);
			viewHolder.bMinus = convertView.findViewById(R.id.bMinus);
			viewHolder.bPlus = convertView.findViewById(R.id.bPlus);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
        Template item = getItem(position);
        if (item != null) {
            // Writes the row index back into the model, so after each bind the template carries
            // its current display position.
            item.setPosition(position);
            // Computed once per bind and reused for the row and both buttons, so all three share
            // one color.
            String colorResourceIdentifier = ThemeHelper.getColorResourceIdentifier(item.getValue(), mTemplateDao, item.getGroup().getId(), item.getGroup().getColor());

            // Shown 1-based: position 0 displays "1".
            viewHolder.tPosition.setText(String.valueOf(position + 1));
            viewHolder.tValue.setText(String.valueOf(item.getValue()));
            viewHolder.tName.setText(item.getName());
            // A name that Globals.isValidValue rejects is hidden with GONE, so it takes no space;
            // VISIBLE must be set explicitly in the other case because a recycled row may still
            // carry GONE from an earlier item.
            viewHolder.tName.setVisibility(Globals.isValidValue(item.getName()) ? View.VISIBLE : View.GONE);
            viewHolder.tDescription.setText(item.getDescription());
            viewHolder.tDescription.setVisibility(Globals.isValidValue(item.getDescription()) ? View.VISIBLE : View.GONE);
            final String lastUpdateDateTime = DateHelper.getDateTime(item.getTimestamp());
            viewHolder.tDate.setText(lastUpdateDateTime);

            // Listeners are set on every bind and replace those of the item the recycled row
            // showed before; each one captures this bind's position.
            viewHolder.vItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.TEMPLATE_PREVIEW", position);
                }
            });

            viewHolder.vItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.TEMPLATE_EXTRA_OPTIONS", position);
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire for it.
                    return true;
                }
            });
            viewHolder.vItem.setBackgroundResource(ThemeHelper.getControlBackgroundResource(colorResourceIdentifier, "500_square_drawable", mContext));

            viewHolder.bMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.MINUS", position);
                }
            });

            viewHolder.bMinus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.TEMPLATE_SUB_VALUE", position);
                    return true;
                }
            });

            viewHolder.bMinus.setBackgroundResource(ThemeHelper.getControlBackgroundResource(colorResourceIdentifier, "500_square_drawable", mContext));

            viewHolder.bPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.PLUS", position);
                }
            });

            viewHolder.bPlus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.TEMPLATE_ADD_VALUE", position);
                    return true;
                }
            });

            viewHolder.bPlus.setBackgroundResource(ThemeHelper.getControlBackgroundResource(colorResourceIdentifier, "500_square_drawable", mContext));

        }
		return convertView;
	}

	/**
	 * Holds a row's child views so a reused row skips the lookups; each inflated row keeps one
	 * instance in its tag.
	 */
	class ViewHolder {
        View vItem;
		TextView tPosition;
		TextView tValue;
		TextView tName;
		TextView tDescription;
		TextView tDate;
        ImageButton bMinus;
        ImageButton bPlus;
	}

	public List<Template> getItems() {
		return mItems;
	}

	/**
	 * Only swaps the reference; the list shows the new items after the caller invokes
	 * notifyDataSetChanged.
	 */
	public void setItems(List<Template> mItems) {
		this.mItems = mItems;
	}

    private void sendActionBroadcast(String action, int position) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Receivers read the row index from the "POSITION" int extra; the Intent names no
        // component or package, so it goes to any receiver registered for the action.
        intent.putExtra("POSITION", position);
        mContext.sendBroadcast(intent);
    }
}
