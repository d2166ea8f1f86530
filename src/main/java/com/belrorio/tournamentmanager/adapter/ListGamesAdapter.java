/*
 * Binds a list of Game records to rows that show the two teams' names, their two scores and the
 * total, plus the game's name, description and formatted time. Team names come from a TemplateDAO
 * lookup by team id each time a row is bound. getView reuses inflated rows through a ViewHolder
 * kept in the view tag. It picks backgrounds, icons and enabled states from one of three modes
 * read from static flags on ListGamesActivity: sorting, selection or normal. Taps and long presses
 * send broadcasts whose action names the gesture and whose "POSITION" extra is the row position,
 * so the receiver must read positions against the same list this adapter holds.
 */
package com.belrorio.tournamentmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrorio.tournamentmanager.ListGamesActivity;
import com.belrorio.tournamentmanager.R;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.model.Template;
import com.belrorio.tournamentmanager.util.DateHelper;
import com.belrorio.tournamentmanager.util.Globals;
import com.belrorio.tournamentmanager.util.ThemeHelper;

import java.util.List;

public class ListGamesAdapter extends BaseAdapter {
	
	public static final String TAG = "ListGamesAdapter";

    /**
     * Backing list, which may be null; getCount, getItem and getItemId treat null the same as an
     * empty list.
     */
    private List<Game> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Resources of the constructor's context, used to resolve drawables and icons by name through
     * getIdentifier.
     */
    private Resources res;
    private TemplateDAO mTemplateDao;

    public ListGamesAdapter(Context context, List<Game> items, TemplateDAO templateDao) {
        setItems(items);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        res = mContext.getResources();
        mTemplateDao = templateDao;
    }

    @Override
    public int getCount() {
        // A null or empty list gives 0 rows, so the list never calls getView for it.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().size() : 0;
    }

    @Override
    public Game getItem(int position) {
        // Returns null only when the list is null or empty; otherwise position must be below the
        // list size or get throws.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The game's own id serves as the row id, with the position as a fallback when there is no
        // list.
        return (getItems() != null && !getItems().isEmpty()) ? getItems().get(position).getId() : position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // The scores start at 0, so the total shows 0 if reading them fails.
        long value1 = 0;
        long value2 = 0;
        long totalValue = 0;

        // A fresh row is inflated and its children are looked up once; a recycled row gets them
        // back from the holder in its tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_game, parent, false);
            holder = new ViewHolder();
            holder.vItem1 = view.findViewById(R.id.vItem1);
            holder.vItem2 = view.findViewById(R.id.vItem2);
            holder.tName1 = view.findViewById(R.id.tName1);
            holder.tName2 = view.findViewById(R.id.tName2);
            holder.tValue1 = view.findViewById(R.id.tValue1);
            holder.tValue2 = view.findViewById(R.id.tValue2);
            holder.iValue1 = view.findViewById(R.id.iValue1);
            holder.iValue2 = view.findViewById(R.id.iValue2);

            holder.vItem = view.findViewById(R.id.vItem);
            holder.tTotalValue = view.findViewById(R.id.tTotalValue);
            holder.tName = view.findViewById(R.id.tName);
            holder.tDescription = view.findViewById(R.id.tDescription);
            holder.tDate = view.findViewById(R.id.tDate);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Game item = getItem(position);
        if (item != null) {
            // The row position is written onto the game itself, so the game carries its place in
            // the current list.
            item.setPosition(position);
            // Each side's color name comes from its own score, the opponent's score and the group
            // color; the arguments are swapped for side 2 so each side is judged from its own
            // point of view.
            final String backResource1 = ThemeHelper.getColorResourceIdentifier(item.getValue1(),
                    item.getValue2(), item.getGroup().getColor());
            final String backResource2 = ThemeHelper.getColorResourceIdentifier(item.getValue2(),
                    item.getValue1(), item.getGroup().getColor());

            // The scores are held in long variables, so the sum is done in long and two large int
            // scores cannot overflow it; if either read throws, the total stays 0.
            try {
                value1 = item.getValue1();
                value2 = item.getValue2();
                totalValue = value1 + value2;
            } catch (Exception e) {
            }

            holder.tTotalValue.setText(String.valueOf(totalValue));

            // Two DAO lookups run on every bind, including when a recycled row is bound again
            // while scrolling.
            final Template team1 = mTemplateDao.getTemplateById(item.getTeam1Id());
            final Template team2 = mTemplateDao.getTemplateById(item.getTeam2Id());

            // If no template is found, the name view is cleared, so a recycled row does not show
            // another game's team.
            if (team1 != null) {
                holder.tName1.setText(team1.getName());
            } else {
                holder.tName1.setText("");
            }
            if (team2 != null) {
                holder.tName2.setText(team2.getName());
            } else {
                holder.tName2.setText("");
            }
            // The score texts are read from the item again, not from value1 and value2 above.
            holder.tValue1.setText(String.valueOf(item.getValue1()));
            holder.tValue2.setText(String.valueOf(item.getValue2()));

            holder.tName.setText(item.getName());
            // GONE removes the view from the layout, so rows without a name collapse instead of
            // leaving a blank line.
            holder.tName.setVisibility(Globals.isValidValue(item.getName()) ? View.VISIBLE : View.GONE);

            holder.tDescription.setText(item.getDescription());
            holder.tDescription.setVisibility(Globals.isValidValue(item.getDescription()) ? View.VISIBLE : View.GONE);

            String dateTime = DateHelper.getDateTime(item.getTimestamp());
            // A missing or invalid formatted date is replaced by the "..." placeholder before the
            // visibility check below.
            if (!Globals.isValidValue(dateTime)) {
                dateTime = "...";
            }
            holder.tDate.setText(dateTime);
            holder.tDate.setVisibility(Globals.isValidValue(dateTime) ? View.VISIBLE : View.GONE);

            // Listeners are replaced on every bind because a recycled row may now show a different
            // position; each one captures this bind's position.
            holder.vItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS", position);
                }
            });

            holder.vItem1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.PLUS_1", position);
                }
            });

            // Returning true consumes the long press, so the plain click listener does not fire
            // after it.
            holder.vItem1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS_1", position);
                    return true;
                }
            });

            // This is the default side 1 background; the mode branches below set it again.
            holder.vItem1.setBackgroundResource(ThemeHelper.getControlBackgroundResource(backResource1,
                    "500_square_drawable", mContext));

            holder.vItem2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.PLUS_2", position);
                }
            });

            holder.vItem2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    sendActionBroadcast("com.belrorio.tournamentmanager.GAME_EXTRA_OPTIONS_2", position);
                    return true;
                }
            });

            holder.vItem2.setBackgroundResource(ThemeHelper.getControlBackgroundResource(backResource2,
                    "500_square_drawable", mContext));

            // Sorting is checked before selection, so it wins if both static flags are set; the
            // activity must set these flags before the rows are bound.
            if (ListGamesActivity.sortingContext) {
                // The game picked to move is matched by id and shown amber; every other row is
                // blue-grey.
                if (ListGamesActivity.gameToMove != null && ListGamesActivity.gameToMove.getId() == item.getId()) {
                    holder.vItem1.setBackgroundResource(
                            res.getIdentifier("amber_500_square_drawable", "drawable", mContext.getPackageName()));
                } else {
                    holder.vItem1.setBackgroundResource(
                            res.getIdentifier("blue_grey_500_square_drawable", "drawable", mContext.getPackageName()));
                }

                holder.iValue1.setImageResource(res.getIdentifier("ic_unfold_more_white_18dp", "mipmap", mContext.getPackageName()));
                // In sorting mode side 2 is hidden with INVISIBLE, which keeps its space so the
                // row layout does not shift.
                holder.iValue2.setImageResource(android.R.color.transparent);
                holder.vItem2.setVisibility(View.INVISIBLE);
                holder.vItem1.setEnabled(true);
                holder.vItem2.setEnabled(true);

            } else {

                if (ListGamesActivity.selectionContext) {
                    // In selection mode, selected games show blue-grey on side 1, while unselected
                    // ones keep their score-based color.
                    if (item.isSelected()) {
                        holder.vItem1.setBackgroundResource(
                                res.getIdentifier("blue_grey_500_square_drawable", "drawable", mContext.getPackageName()));
                    } else {
                        holder.vItem1.setBackgroundResource(ThemeHelper.getControlBackgroundResource(backResource1,
                                "500_square_drawable", mContext));
                    }

                    holder.iValue1.setImageResource(res.getIdentifier("ic_add_white_18dp", "mipmap", mContext.getPackageName()));
                    holder.iValue2.setImageResource(res.getIdentifier("ic_add_white_18dp", "mipmap", mContext.getPackageName()));
                    holder.vItem2.setVisibility(View.INVISIBLE);
                    holder.vItem1.setEnabled(true);
                    holder.vItem2.setEnabled(true);

                } else {

                    holder.vItem1.setBackgroundResource(
                            ThemeHelper.getControlBackgroundResource(backResource1, "500_square_drawable", mContext));
                    holder.iValue1.setImageResource(res.getIdentifier("ic_add_white_18dp", "mipmap", mContext.getPackageName()));
                    holder.iValue2.setImageResource(res.getIdentifier("ic_add_white_18dp", "mipmap", mContext.getPackageName()));
                    // Only normal mode shows side 2 again, which a recycled row needs after a
                    // sorting or selection bind hid it.
                    holder.vItem2.setVisibility(View.VISIBLE);
                    // Only a locked value of 0 keeps the score areas tappable; in the sorting and
                    // selection modes they are always enabled.
                    holder.vItem1.setEnabled(item.getLocked() == 0);
                    holder.vItem2.setEnabled(item.getLocked() == 0);
                }
            }
        }
        return view;
    }

    public List<Game> getItems() {
        return mItems;
    }

    public void setItems(List<Game> items) {
        this.mItems = items;
    }

    /**
     * Sends an implicit broadcast with no target component; a receiver must register for the exact
     * action string and read the "POSITION" extra.
     */
    private void sendActionBroadcast(final String action, final int position) {

        final Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("POSITION", position);
        mContext.sendBroadcast(intent);
    }

    /**
     * Holds one row's child views so getView does not repeat findViewById; one holder is created
     * per inflated row and stored in its tag.
     */
    class ViewHolder {
        View vItem1;
        View vItem2;
        TextView tName1;
        TextView tName2;
        TextView tValue1;
        TextView tValue2;
        ImageView iValue1;
        ImageView iValue2;

        View vItem;
        TextView tTotalValue;
        TextView tName;
        TextView tDescription;
        TextView tDate;
    }
}
