/*
 * Binds Model records to rows that show the model's name and an edit button. The button's circle
 * is green when the model is marked added and orange otherwise. Tapping it opens AddModelActivity
 * with the model passed in a bundle as a serializable extra. Rows are reused through a ViewHolder
 * kept in the view tag, and setItems replaces the backing list.
 */
package com.belrorio.tournamentmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrorio.tournamentmanager.AddModelActivity;
import com.belrorio.tournamentmanager.R;
import com.belrorio.tournamentmanager.model.Model;
import com.belrorio.tournamentmanager.util.Globals;

import java.util.List;

public class ListModelsAdapter extends BaseAdapter {

    public static final String TAG = "ListModelsAdapter";

    /**
     * Backing list, which may be null; the count, item and id methods treat null as an empty list.
     */
    private List<Model> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources res;

    public ListModelsAdapter(Context context, List<Model> items) {
        setItems(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
    }

    @Override
    public int getCount() {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Model getItem(int position) {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The model's id is the row id, with the position as a fallback when there is no list.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position).getId() : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_model, parent, false);
            holder = new ViewHolder();
            holder.tName = view.findViewById(R.id.tName);
            holder.tDescription = view.findViewById(R.id.tDescription);
            holder.bEdit = view.findViewById(R.id.bEdit);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Model item = getItem(position);
        // A null item, which only occurs with a null or empty list, leaves the view as it was.
        if (item != null) {

            holder.tName.setText(item.getName());
            holder.tName.setVisibility(Globals.isValidValue(item.getName()) ? View.VISIBLE : View.GONE);

            // A new listener per bind makes a recycled row open the model it shows now.
            holder.bEdit.setOnClickListener(new EditListener(item));
            holder.bEdit.setBackgroundResource(getIndicatorBackgroundResource(item.isAdded(), mContext));
            holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
            // Non-focusable so the button does not stop the ListView row from receiving item
            // clicks.
            holder.bEdit.setFocusable(false);
        }

        return view;
    }

    public List<Model> getItems() {
        return mItems;
    }

    public void setItems(List<Model> items) {
        this.mItems = items;
    }

    /**
     * Chooses the green circle for added models and the orange one otherwise; getIdentifier
     * returns 0 when the drawable name does not exist.
     */
    public int getIndicatorBackgroundResource(final boolean added, final Context context) {
        int indicatorBackgroundResource = 0;
        try {
            final String buttonDrawable = added ? "green_500_circle_drawable" : "orange_500_circle_drawable";
            indicatorBackgroundResource = res.getIdentifier(buttonDrawable, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indicatorBackgroundResource;
    }

    class ViewHolder {
        TextView tName;
        TextView tDescription;
        ImageButton bEdit;
    }

    private final class EditListener implements View.OnClickListener {

        private final Model model;

        private EditListener(final Model model) {
            this.model = model;
        }

        @Override
        public void onClick(View view) {

            // The click only acts when it comes from the edit button.
            if (view.getId() == R.id.bEdit) {
                final Bundle bundle = new Bundle();
                bundle.putSerializable("model", model);
                // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an
                // Activity.
                Globals.startGenericActivity(mContext, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddModelActivity.class);
            }
        }
    }
}
