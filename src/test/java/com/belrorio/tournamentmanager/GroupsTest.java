/*
 * Exercises the groups home screen and its add and edit form under Robolectric. Tests store
 * groups, teams and games directly through the DAOs, start ListGroupsActivity and act through its
 * rows, menu and dialogs. They then check both the shown rows and what the DAOs read back. When
 * data is stored after the screen is up, createList is called to rebuild the list. The sorting
 * state is static on ListGroupsActivity and is cleared after each test.
 */
package com.belrorio.tournamentmanager;

import static com.belrorio.tournamentmanager.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Group;
import com.belrorio.tournamentmanager.model.Template;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * JUnit builds a new test instance for each test, so these DAOs are new each time; they use
     * the same application context the screens run in.
     */
    private final GroupDAO groups = new GroupDAO(RuntimeEnvironment.getApplication());
    private final TemplateDAO templates = new TemplateDAO(RuntimeEnvironment.getApplication());
    private final GameDAO games = new GameDAO(RuntimeEnvironment.getApplication());

    @After
    public void releaseStatics() {
        // These fields outlive any one activity, so a test left in sorting mode would otherwise
        // carry that mode into the next test.
        ListGroupsActivity.sortingContext = false;
        ListGroupsActivity.groupToMove = null;
        ListGroupsActivity.groupToReorder = null;
    }

    private ActivityController<ListGroupsActivity> home() {
        return start(ListGroupsActivity.class, new Intent());
    }

    private ListView list(ListGroupsActivity activity) {
        return activity.findViewById(R.id.lGroups);
    }

    /**
     * Every group stored here gets increment 1, a description of its name plus " cup", and the
     * colour red.
     */
    private Group group(String name, long index) {
        return groups.createGroup(name, 1, name + " cup", "red", index, "");
    }

    /**
     * Stores a team under the given name in the group; only the name and group matter to these
     * tests.
     */
    private Template team(String name, long groupId) {
        return templates.createTemplate(name, "", "red", 0, 0, 0, 0, 1, 0, 0, 0L, "", groupId, null);
    }

    @Test
    public void homeStartsEmptyAndListsAStoredGroup() {
        // With no groups stored, the empty text is visible and the list has no rows.
        ListGroupsActivity activity = home().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tEmptyListGroups).getVisibility());
        assertEquals(0, list(activity).getCount());

        // A group stored after the screen started shows only once createList rebuilds the list,
        // which also hides the empty text.
        group("Spring", 0);
        activity.createList();
        assertEquals(View.GONE, activity.findViewById(R.id.tEmptyListGroups).getVisibility());
        assertEquals("Spring", text(row(list(activity), 0), R.id.tName));
    }

    @Test
    public void addGroupThroughTheFormRefusesAnOutOfRangeIncrement() {
        ActivityController<ListGroupsActivity> home = home();
        menu(home.get(), R.id.addGroup);
        AddGroupActivity form = follow(home.get(), AddGroupActivity.class).get();
        ((EditText) form.findViewById(R.id.eName)).setText("Summer");
        ((EditText) form.findViewById(R.id.eDescription)).setText("Beach league");
        // 3000000000 does not fit an int, so saving must put an error on the field and store no
        // group.
        EditText increment = form.findViewById(R.id.eIncrementValue);
        increment.setText("3000000000");
        menu(form, R.id.saveGame);
        assertNotNull(increment.getError());
        assertTrue(groups.getAllGroups().isEmpty());

        // A blank increment is accepted and stored as 1.
        increment.setText("");
        menu(form, R.id.saveGame);
        // Back on the home screen, the first row shows the new group's name and description.
        returnTo(form, home);
        View row = row(list(home.get()), 0);
        assertEquals("Summer", text(row, R.id.tName));
        assertEquals("Beach league", text(row, R.id.tDescription));
        assertEquals(1, groups.getAllGroups().get(0).getIncrementValue());
    }

    @Test
    public void editGroupStoresNameColourAndIncrement() {
        group("Old", 0);
        ActivityController<ListGroupsActivity> home = home();
        // Outside sorting mode, the edit button opens the form filled with the group's current
        // values.
        click(list(home.get()), 0, R.id.bEdit);
        AddGroupActivity form = follow(home.get(), AddGroupActivity.class).get();
        assertEquals("Old", ((EditText) form.findViewById(R.id.eName)).getText().toString());
        ((EditText) form.findViewById(R.id.eName)).setText("New");
        ((EditText) form.findViewById(R.id.eIncrementValue)).setText("-4");
        HorizontalScrollView colors = form.findViewById(R.id.hColors);
        ((LinearLayout) colors.getChildAt(0)).getChildAt(2).performClick();
        menu(form, R.id.saveGame);
        returnTo(form, home);

        assertEquals("New", text(row(list(home.get()), 0), R.id.tName));
        Group stored = groups.getAllGroups().get(0);
        assertEquals(form.getResources().getStringArray(R.array.colors_array)[2], stored.getColor());
        assertEquals(1, stored.getIncrementValue());
    }

    @Test
    public void formAsksBeforeDroppingChanges() {
        ActivityController<ListGroupsActivity> home = home();
        menu(home.get(), R.id.addGroup);
        AddGroupActivity form = follow(home.get(), AddGroupActivity.class).get();
        ((EditText) form.findViewById(R.id.eName)).setText("Draft");
        // Back with an unsaved name asks first; the form finishes only after yes, and no group is
        // stored.
        form.onKeyDownAction();
        assertFalse(form.isFinishing());
        yes();
        assertTrue(form.isFinishing());
        assertTrue(groups.getAllGroups().isEmpty());
    }

    @Test
    public void createCopyCopiesTheTeams() {
        Group cup = group("Cup", 0);
        team("Lions", cup.getId());
        team("Bears", cup.getId());
        ListGroupsActivity activity = home().get();
        // A long press opens the group's actions; option 0 makes a copy.
        longClickItem(list(activity), 0);
        pick(0);

        List<Group> all = groups.getAllGroups();
        assertEquals(2, all.size());
        // The test does not rely on the order of getAllGroups; the copy is whichever group does
        // not have the original's id.
        Group copy = all.get(0).getId() == cup.getId() ? all.get(1) : all.get(0);
        // The copy is named after the original with a number in parentheses, e.g. "Cup (1)".
        assertTrue(copy.getName().matches("Cup \\(\\d+\\)"));
        // Both teams are copied into the new group, and the open list already shows both groups
        // without a createList call.
        assertEquals(2, templates.getTemplatesOfGroup(copy.getId()).size());
        assertEquals(2, list(activity).getCount());
    }

    @Test
    public void deleteGroupRemovesItsTeamsAndGames() {
        Group cup = group("Cup", 0);
        Template lions = team("Lions", cup.getId());
        Template bears = team("Bears", cup.getId());
        // One game between the two teams, so deleting the group has a team and a game to remove
        // along with it.
        games.createGame("", "", "", 0, 0, 0, 0, 1, 0, 0, 0, 0, "", 0, lions.getId(), bears.getId(), 0, 0, 0, cup.getId(), null);
        ListGroupsActivity activity = home().get();
        // Option 1 deletes after confirmation, and the group's teams and games go with it.
        longClickItem(list(activity), 0);
        pick(1);
        yes();

        assertEquals(0, list(activity).getCount());
        assertEquals(0, templates.getTemplatesCount(cup.getId()));
        assertEquals(0, games.getGamesCount(cup.getId()));
    }

    @Test
    public void deleteAllShowsTheEmptyText() {
        group("A", 0);
        group("B", 1);
        ListGroupsActivity activity = home().get();
        // Delete all from the menu, once confirmed, empties storage and brings back the empty
        // text.
        menu(activity, R.id.deleteAllGroups);
        yes();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tEmptyListGroups).getVisibility());
        assertTrue(groups.getAllGroups().isEmpty());
    }

    @Test
    public void sortMovesTheFirstGroupOntoTheThird() {
        // Indexes 0, 1 and 2 put A, B and C in that starting order.
        group("A", 0);
        group("B", 1);
        group("C", 2);
        ListGroupsActivity activity = home().get();
        ListView list = list(activity);
        row(list, 1);
        // In sorting mode a tap on bEdit selects a group instead of opening the form: the first
        // tap takes A, the second puts it where C was.
        menu(activity, R.id.sortGroups);
        click(list, 0, R.id.bEdit);
        click(list, 2, R.id.bEdit);

        // The finished move clears groupToMove. The stored order becomes B, C, A: A lands last and
        // the others move up one place.
        assertNull(ListGroupsActivity.groupToMove);
        List<Group> sorted = groups.getAllGroups();
        assertEquals("B", sorted.get(0).getName());
        assertEquals("C", sorted.get(1).getName());
        assertEquals("A", sorted.get(2).getName());
    }

    @Test
    public void sortNeedsTwoGroups() {
        group("Alone", 0);
        ListGroupsActivity activity = home().get();
        // With one group, sorting cannot start: the flag stays false and a toast says why.
        menu(activity, R.id.sortGroups);
        assertFalse(ListGroupsActivity.sortingContext);
        assertEquals(activity.getString(R.string.not_enough_entries_to_enable_sorting), toast());
    }

    @Test
    public void openGroupShowsTeamsOrTheFirstUnplayedPhase() {
        Group cup = group("Cup", 0);
        ListGroupsActivity activity = home().get();
        // A group without games opens its teams screen, with the group's id and name as extras.
        list(activity).performItemClick(row(list(activity), 0), 0, 0);
        Intent teams = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ListTemplatesActivity.class.getName(), teams.getComponent().getClassName());
        assertEquals(cup.getId(), teams.getLongExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1));
        assertEquals("Cup", teams.getStringExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME));

        Template[] four = {team("A", cup.getId()), team("B", cup.getId()), team("C", cup.getId()), team("D", cup.getId())};
        // Games are stored directly. Once the group is marked generated and the list is rebuilt,
        // the same tap opens the games screen instead.
        games.createGame("", "", "", 0, 0, 0, 0, 1, 2, 1, 0, 0, "", 0, four[0].getId(), four[1].getId(), 0, 0, 0, cup.getId(), null);
        games.createGame("", "", "", 0, 0, 0, 0, 1, 0, 0, 0, 0, "", 0, four[2].getId(), four[3].getId(), 0, 1, 0, cup.getId(), null);
        games.createGame("", "", "", 0, 0, 0, 0, 1, 0, 0, 0, 0, "", 0, four[0].getId(), four[3].getId(), 1, 0, -1, cup.getId(), null);
        groups.updateGroup(1, cup.getId(), "generated");
        activity.createList();
        list(activity).performItemClick(row(list(activity), 0), 0, 0);
        Intent gamesScreen = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ListGamesActivity.class.getName(), gamesScreen.getComponent().getClassName());
        // Phase 0 is expected here, the phase the test treats as not yet fully played.
        assertEquals(0, gamesScreen.getIntExtra(ListGamesActivity.EXTRA_PHASE, -1));
    }

    @Test
    public void rowShowsTheFinalsWinnerOrDotsWhenLevel() {
        Group cup = group("Cup", 0);
        Template lions = team("Lions", cup.getId());
        Template bears = team("Bears", cup.getId());
        // This stored final leaves Bears ahead, so the row names Bears as the winner.
        games.createGame("", "", "", 0, 0, 0, 0, 1, 1, 4, 0, 0, "", 0, lions.getId(), bears.getId(), 0, 0, -1, cup.getId(), null);
        groups.updateGroup(1, cup.getId(), "generated");
        ListGroupsActivity activity = home().get();
        assertEquals("Bears", text(row(list(activity), 0), R.id.tWinner));

        // Writing 2 into both score columns of every game in the group leaves the final level, and
        // the row then shows "..." instead of a name.
        games.updateAllGames(2, "value_1", cup.getId());
        games.updateAllGames(2, "value_2", cup.getId());
        activity.createList();
        assertEquals("...", text(row(list(activity), 0), R.id.tWinner));
    }
}
