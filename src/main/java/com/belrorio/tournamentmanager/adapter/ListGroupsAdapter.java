/*
 * Binds Group records to rows that show the name, the description, the team count, the winner of
 * the group's final and an edit button. For each row getView asks GroupDAO for the number of
 * templates and stores it on the group. It derives the final's phase from that count, fetches that
 * game through GameDAO and the two team names through TemplateDAO, so each bind makes several DAO
 * calls. Outside sorting mode the edit button opens AddGroupActivity for the group. In sorting
 * mode a first tap records the group to move and a tap on a different group records the target,
 * each announced by a broadcast through static fields on ListGroupsActivity. Colors and icons are
 * resolved at runtime from names built out of the group's color string.
 */
package com.belrorio.tournamentmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.tournamentmanager.AddGroupActivity;
import com.belrorio.tournamentmanager.ListGroupsActivity;
import com.belrorio.tournamentmanager.R;
import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.model.Group;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.Globals;

import java.util.List;

public class ListGroupsAdapter extends BaseAdapter {

    public static final String TAG = "ListGroupsAdapter";

    /**
     * Backing list, which may be null; the count, item and id methods treat null as an empty list.
     */
    private List<Group> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private Resources res;
    private GroupDAO mGroupDao;
    private TemplateDAO mTemplateDao;
    private GameDAO mGameDao;

    public ListGroupsAdapter(Context context, List<Group> items, GroupDAO groupDao,
                             TemplateDAO templateDao, GameDAO gameDao) {
        setItems(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
        mGroupDao = groupDao;
        mTemplateDao = templateDao;
        mGameDao = gameDao;
    }

    @Override
    public int getCount() {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Group getItem(int position) {
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The group's id is the row id, with the position as a fallback when there is no list.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position).getId() : position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_group, parent, false);
            holder = new ViewHolder();
            holder.tName = view.findViewById(R.id.tName);
            holder.tWinner = view.findViewById(R.id.tWinner);
            holder.tDescription = view.findViewById(R.id.tDescription);
            holder.tTemplates = view.findViewById(R.id.tTemplates);
            holder.bEdit = view.findViewById(R.id.bEdit);
            holder.iIndicator = view.findViewById(R.id.iIndicator);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Group item = getItem(position);
        if (item != null) {
            // The row position is written onto the group, so it carries its place in the current
            // list.
            item.setPosition(position);
            holder.tName.setText(item.getName());
            holder.tName.setVisibility(Globals.isValidValue(item.getName()) ? View.VISIBLE : View.GONE);

            holder.tDescription.setText(item.getDescription());
            holder.tDescription.setVisibility(Globals.isValidValue(item.getDescription()) ? View.VISIBLE : View.GONE);

            // The count is stored on the group as well as shown; 0 templates shows an empty label
            // rather than "0".
            int templates = mGroupDao.getTemplatesCount(item);
            holder.tTemplates.setText(templates > 0 ? String.valueOf(templates) : "");
            item.setNoTemplates(templates);

            // "..." stays as the winner when there is no final, a team is missing, the score is
            // tied, or the lookup throws.
            String winner = "...";
            try {
                // The final is the game of phase log2(templates) - 1
                // The cast truncates: 8 teams give 3, so phase 2; 6 teams (about 2.58) give 2, so
                // phase 1. With 0 teams the log is negative infinity, the cast gives
                // Integer.MIN_VALUE, and subtracting 1 wraps to Integer.MAX_VALUE.
                int rounds = (int)(Math.log(templates)/Math.log(2));
                // The phase query is limited to this group's id, so finals of other groups are not
                // matched.
                final Game finalGame = mGameDao.getGameByPhase(rounds - 1, item.getId(), mGroupDao);
                if (finalGame != null) {
                    final Template team1 = mTemplateDao.getTemplateById(finalGame.getTeam1Id());
                    final Template team2 =  mTemplateDao.getTemplateById(finalGame.getTeam2Id());

                    if (team1 != null && team2 != null) {
                        int value1 = finalGame.getValue1();
                        int value2 = finalGame.getValue2();

                        // A tie names no winner; otherwise the higher score picks team 1 or team
                        // 2.
                        if (value1 != value2) {
                            winner = value1 > value2 ? team1.getName() : team2.getName();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.tWinner.setText(winner);
            // The winner text uses the 500 shade of the group's color, or 0 if that color name
            // does not resolve.
            holder.tWinner.setTextColor(getTextColor(item.getColor(), mContext));
            holder.tWinner.setVisibility(Globals.isValidValue(winner) ? View.VISIBLE : View.GONE);

            // A new listener per bind makes the button act on the group this row shows now, not on
            // the group of an earlier bind.
            holder.bEdit.setOnClickListener(new EditListener(item));

            if (ListGroupsActivity.sortingContext) {
                // In sorting mode the group picked to move is matched by id and shown amber and
                // the others blue-grey; the icon is cleared so only the color shows.
                if (ListGroupsActivity.groupToMove != null && ListGroupsActivity.groupToMove.getId() == item.getId()) {
                    holder.bEdit.setBackgroundResource(
                            res.getIdentifier("amber_700_square_drawable", "drawable", mContext.getPackageName()));
                } else {
                    holder.bEdit.setBackgroundResource(
                            res.getIdentifier("blue_grey_700_square_drawable", "drawable", mContext.getPackageName()));
                }

                holder.bEdit.setImageResource(android.R.color.transparent);
            } else {
                // Outside sorting the button takes the filled 700 drawable of the group's color,
                // because true is passed as addButton.
                holder.bEdit.setBackgroundResource(getIndicatorBackgroundResource(true, item.getColor(), mContext));
                holder.bEdit.setImageResource(res.getIdentifier("ic_edit_white_18dp", "mipmap", mContext.getPackageName()));
            }

            // A focusable button inside a ListView row keeps the row from receiving item clicks,
            // so it is made non-focusable.
            holder.bEdit.setFocusable(false);

            // Groups with at least one template get an arrow icon; empty groups get an add icon.
            holder.iIndicator.setImageResource(getIndicatorImageResource(templates, mContext));
        }

        return view;
    }

    public List<Group> getItems() {
        return mItems;
    }

    public void setItems(List<Group> items) {
        this.mItems = items;
    }


    public Typeface getNameTypeFace(boolean isPrimary) {
        // Primary names use the regular face and all other names use bold.
        return isPrimary ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD;
    }

    /**
     * Builds the name "<color>_500" and resolves it as a color resource; if the name does not
     * exist, getColor fails with id 0, the exception is printed, and 0 is returned.
     */
    public static int getTextColor(final String color, final Context context) {
        int textColor = 0;
        final String colorResource = color + "_500";

        try {
            Resources resources = context.getResources();
            textColor = resources.getColor(
                    resources.getIdentifier(colorResource, "color", context.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return textColor;
    }

    /**
     * addButton true picks "<color>_700_square_drawable" and false picks the stroke variant;
     * getIdentifier returns 0 when no drawable has that name.
     */
    public int getIndicatorBackgroundResource(final boolean addButton, final String color, final Context context) {
        int indicatorBackgroundResource = 0;
        final String strokeDrawable = color + "_700_square_stroke_drawable";
        try {
            final String addButtonDrawable = color + "_700_square_drawable";
            final String buttonDrawable = addButton ? addButtonDrawable : strokeDrawable;
            indicatorBackgroundResource = res.getIdentifier(buttonDrawable, "drawable", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indicatorBackgroundResource;
    }

    /**
     * Picks the arrow icon for groups with templates and the add icon for empty ones, resolved by
     * name; the result is 0 if the icon is missing.
     */
    public int getIndicatorImageResource(final int templates, final Context context) {
        int indicatorImageResource = 0;
        try {
            final String editImage = (templates > 0) ? "ic_keyboard_arrow_right_white_18dp" : "ic_add_white_18dp";
            indicatorImageResource = res.getIdentifier(editImage, "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return indicatorImageResource;
    }

    /**
     * Holds one row's child views; one holder is created per inflated row and stored in its tag.
     */
    class ViewHolder {
        TextView tName;
        TextView tWinner;
        TextView tDescription;
        TextView tTemplates;
        ImageButton bEdit;
        ImageView iIndicator;
    }

    /**
     * Binds a click to the single group of the row being bound.
     */
    private final class EditListener implements View.OnClickListener {

        private final Group group;

        private EditListener(final Group group) {
            this.group = group;
        }

        @Override
        public void onClick(View view) {

            if (view.getId() == R.id.bEdit) {

                if (ListGroupsActivity.sortingContext) {
                    // First tap in sorting mode: this group becomes the one to move, and a
                    // broadcast tells listeners a choice was made.
                    if (ListGroupsActivity.groupToMove == null) {
                        ListGroupsActivity.groupToMove = group;

                        final Intent intent = new Intent();
                        intent.setAction("com.belrorio.tournamentmanager.GROUP_TO_MOVE_SELECTED");
                        mContext.sendBroadcast(intent);
                    } else {
                        // Once a target is set, further taps do nothing until groupToReorder is
                        // cleared elsewhere.
                        if (ListGroupsActivity.groupToReorder == null) {
                            if (group.getId() != ListGroupsActivity.groupToMove.getId()) {
                                ListGroupsActivity.groupToReorder = group;

                                final Intent intent = new Intent();
                                intent.setAction("com.belrorio.tournamentmanager.GROUPS_SORTING_CHANGED");
                                mContext.sendBroadcast(intent);
                            } else {
                                // Picking the same group as the target shows a toast instead of
                                // reordering a group onto itself.
                                Globals.showToastMessage(Globals.getStringFromResources(R.string.select_different_position, mContext), mContext);
                            }
                        }
                    }

                } else {
                    // The editor receives the group, the current row count and the next list index
                    // that ListGroupsActivity computes from this list.
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("group", group);
                    bundle.putInt("extra_list_size", getCount());
                    bundle.putLong("extra_list_index", ListGroupsActivity.getNextListIndex(getItems()));
                    // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an
                    // Activity, which Android otherwise rejects.
                    Globals.startGenericActivity(mContext, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, AddGroupActivity.class);
                }
            }
        }
    }
}
