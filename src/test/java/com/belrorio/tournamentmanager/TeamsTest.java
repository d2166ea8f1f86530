/*
 * Covers the teams screen, ListTemplatesActivity, for one group, "Cup", created before each test
 * with a step of 5 and the colour blue. Teams are mostly stored directly through TemplateDAO, and
 * a fresh screen is opened to show them. Tests drive buttons, menus, dialogs and the add/edit form
 * through the Screens helpers. Results are checked both in the rows and in the stored values read
 * back by valueOf. The last tests cover starting a tournament: the team count must be a power of
 * two, and a bracket of games is stored.
 */
package com.belrorio.tournamentmanager;

import static com.belrorio.tournamentmanager.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.dao.ModelDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.model.Group;
import com.belrorio.tournamentmanager.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest {

    /**
     * Used to read back the group's generated flag after a tournament start.
     */
    private GroupDAO groups;
    private TemplateDAO templates;
    /**
     * Models are names kept apart from any group; adding a team by name is expected to store one
     * too.
     */
    private ModelDAO models;
    private Group cup;

    @Before
    public void storeAGroup() {
        groups = new GroupDAO(RuntimeEnvironment.getApplication());
        templates = new TemplateDAO(RuntimeEnvironment.getApplication());
        models = new ModelDAO(RuntimeEnvironment.getApplication());
        // The 5 is the step that plus and minus apply, as plusAndMinusStepByTheGroupsIncrement
        // shows.
        cup = groups.createGroup("Cup", 5, "", "blue", 0, "");
    }

    /**
     * Each call builds a new activity. Tests that store teams after opening a screen open a new
     * one to see them.
     */
    private ActivityController<ListTemplatesActivity> teams() {
        Intent intent = new Intent()
                .putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, cup.getId())
                .putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, "Cup")
                .putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, "blue");
        return start(ListTemplatesActivity.class, intent);
    }

    private ListView list(ListTemplatesActivity activity) {
        return activity.findViewById(R.id.lTemplates);
    }

    private Template team(String name, int value) {
        // Only the name and the value, the ninth argument, vary. The group id links each team to
        // cup.
        return templates.createTemplate(name, "", "blue", 0, 0, 0, 0, 1, value, 0, 0L, "", cup.getId(), null);
    }

    /**
     * Reads the stored value rather than the row, and fails the test when no team has that name.
     */
    private int valueOf(String name) {
        for (Template template : templates.getTemplatesOfGroup(cup.getId())) {
            if (template.getName().equals(name)) {
                return template.getValue();
            }
        }
        throw new AssertionError(name + " not stored");
    }

    /**
     * Types into the shared text field and presses add, then runs the looper so the list update is
     * done.
     */
    private void typeAndAdd(ListTemplatesActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.eSetText)).setText(name);
        activity.findViewById(R.id.bAddTemplate).performClick();
        idle();
    }

    @Test
    public void teamsAreRankedByValueOrTheEmptyViewShows() {
        ListTemplatesActivity empty = teams().get();
        // With no teams, the empty-list view is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.lEmptyListTemplates).getVisibility());

        team("Low", 1);
        team("High", 9);
        // High (9) must come before Low (1), numbered "1", so the list is ranked by value with the
        // highest first.
        ListTemplatesActivity activity = teams().get();
        View first = row(list(activity), 0);
        assertEquals("High", text(first, R.id.tName));
        assertEquals("1", text(first, R.id.tPosition));
        assertEquals("9", text(first, R.id.tValue));
        assertEquals("2", text(row(list(activity), 1), R.id.tPosition));
    }

    @Test
    public void rowsShowTheLeaderTheLastOrTheGroupsColour() {
        team("Top", 9);
        team("Mid", 5);
        team("Low", 1);
        ListTemplatesActivity activity = teams().get();
        // With values 9, 5 and 1, the top row is green, the middle row takes the group's blue, and
        // the last row is orange.
        assertEquals(R.drawable.green_500_square_drawable, background(row(list(activity), 0)));
        assertEquals(R.drawable.blue_500_square_drawable, background(row(list(activity), 1)));
        assertEquals(R.drawable.orange_500_square_drawable, background(row(list(activity), 2)));

        menu(activity, R.id.resetAllTemplates);
        yes();
        // After reset all values are 0; the first row then shows the group colour, not the
        // leader's.
        assertEquals(R.drawable.blue_500_square_drawable, background(row(list(activity), 0)));
    }

    @Test
    public void addTeamByTypedNameKeepsItAsAModelAndRefusesTwins() {
        ListTemplatesActivity activity = teams().get();
        // Adding by typed name also stores the name as a model.
        typeAndAdd(activity, "Lions");
        assertEquals("Lions", text(row(list(activity), 0), R.id.tName));
        assertNotEquals(-1, models.modelExists("Lions"));

        typeAndAdd(activity, "Lions");
        // A second "Lions" is refused with a toast that quotes the name, and the count stays at 1.
        assertEquals("\"Lions\" " + activity.getString(R.string.template_already_exists), toast());
        assertEquals(1, templates.getTemplatesCount(cup.getId()));

        // An empty name adds nothing and puts the focus back on the field.
        typeAndAdd(activity, "");
        assertTrue(activity.findViewById(R.id.eSetText).hasFocus());
        assertEquals(1, templates.getTemplatesCount(cup.getId()));
    }

    @Test
    public void typingOffersKeptModelNames() {
        models.createNewModel("Lions", "", 1);
        ListTemplatesActivity activity = teams().get();
        AutoCompleteTextView field = activity.findViewById(R.id.eSetText);
        field.setText("ion");
        // "ion" offers "Lions", so the suggestions match inside names, not only at the start.
        assertEquals("Lions", field.getAdapter().getItem(0));
    }

    @Test
    public void plusAndMinusStepByTheGroupsIncrement() {
        team("Lions", 0);
        ListTemplatesActivity activity = teams().get();
        // Starting from 0, two pluses give 5 then 10, and one minus returns to 5; the row shows
        // the stored value.
        click(list(activity), 0, R.id.bPlus);
        click(list(activity), 0, R.id.bPlus);
        assertEquals(10, valueOf("Lions"));
        click(list(activity), 0, R.id.bMinus);
        assertEquals(5, valueOf("Lions"));
        assertEquals("5", text(row(list(activity), 0), R.id.tValue));
    }

    @Test
    public void longPressPlusOrMinusAddsOrSubtractsTheEnteredAmount() {
        team("Lions", 0);
        ListTemplatesActivity activity = teams().get();
        // A long press asks for an amount: +12 gives 12, and -2 gives 10.
        longClick(list(activity), 0, R.id.bPlus);
        enter("12");
        assertEquals(12, valueOf("Lions"));
        longClick(list(activity), 0, R.id.bMinus);
        enter("2");
        assertEquals(10, valueOf("Lions"));
        longClick(list(activity), 0, R.id.bMinus);
        // Subtracting 0 leaves the value at 10.
        enter("0");
        assertEquals(10, valueOf("Lions"));
    }

    @Test
    public void longPressARowEditsOrDeletesTheTeam() {
        team("Lions", 3);
        ListTemplatesActivity activity = teams().get();
        // A long press on the row opens a list dialog: item 0 edits and item 1 deletes after a
        // confirmation.
        longClick(list(activity), 0, R.id.vItem);
        pick(0);
        AddTemplateActivity form = follow(activity, AddTemplateActivity.class).get();
        assertEquals("Lions", ((EditText) form.findViewById(R.id.eName)).getText().toString());
        ((EditText) form.findViewById(R.id.eName)).setText("Tigers");
        menu(form, R.id.saveGame);
        // The rename keeps the team's value of 3 under the new name.
        assertEquals(3, valueOf("Tigers"));

        longClick(list(activity), 0, R.id.vItem);
        pick(1);
        yes();
        assertEquals(0, templates.getTemplatesCount(cup.getId()));
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void addTeamThroughTheFormShowsItAndRefusesTwins() {
        team("Lions", 0);
        ActivityController<ListTemplatesActivity> screen = teams();
        menu(screen.get(), R.id.addTemplate);
        AddTemplateActivity form = follow(screen.get(), AddTemplateActivity.class).get();
        ((EditText) form.findViewById(R.id.eName)).setText("Lions");
        // A name already in the group keeps the form open.
        menu(form, R.id.saveGame);
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.eName)).setText("Bears");
        ((EditText) form.findViewById(R.id.eStartValue)).setText("3000000000");
        menu(form, R.id.saveGame);
        assertNotNull(((EditText) form.findViewById(R.id.eStartValue)).getError());
        ((EditText) form.findViewById(R.id.eStartValue)).setText("7");
        menu(form, R.id.saveGame);
        returnTo(form, screen);
        // Bears, with 7, ranks above Lions, with 0, and is also stored as a model.
        assertEquals("Bears", text(row(list(screen.get()), 0), R.id.tName));
        assertEquals(7, valueOf("Bears"));
        assertNotEquals(-1, models.modelExists("Bears"));
    }

    @Test
    public void menuResetsDeletesAndRefreshes() {
        team("Lions", 4);
        team("Bears", 2);
        ListTemplatesActivity activity = teams().get();
        // Reset sets every value in the group to 0.
        menu(activity, R.id.resetAllTemplates);
        yes();
        assertEquals(0, valueOf("Lions"));
        assertEquals(0, valueOf("Bears"));

        // Wolves is stored behind the open screen; refreshing from the menu shows it first, since
        // 1 beats 0.
        team("Wolves", 1);
        menu(activity, R.id.refreshTemplates);
        assertEquals("Wolves", text(row(list(activity), 0), R.id.tName));

        // After deleting all, nothing is stored for the group and the empty-list view is visible.
        menu(activity, R.id.deleteAllTemplates);
        yes();
        assertEquals(0, templates.getTemplatesCount(cup.getId()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lEmptyListTemplates).getVisibility());
    }

    @Test
    public void modelsButtonOpensTheModelsOfThisGroup() {
        ListTemplatesActivity activity = teams().get();
        // With no models stored, the button shows a no-data toast and starts nothing.
        activity.findViewById(R.id.bModels).performClick();
        assertEquals(activity.getString(R.string.no_data), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        models.createNewModel("Lions", "", 1);
        activity.findViewById(R.id.bModels).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListModelsActivity.class.getName(), intent.getComponent().getClassName());
        // The models screen receives this group's id, which is where tapped models become teams.
        assertEquals(cup.getId(), intent.getLongExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, -1));
    }

    @Test
    public void newTournamentNeedsAPowerOfTwoTeams() {
        team("A", 0);
        ListTemplatesActivity activity = teams().get();
        activity.findViewById(R.id.bNewTournament).performClick();
        // One team gives the minimum-teams error.
        assertEquals(activity.getString(R.string.min_teams_error), toast());

        team("B", 0);
        team("C", 0);
        activity = teams().get();
        activity.findViewById(R.id.bNewTournament).performClick();
        // Three teams, not a power of two, give the team-count error and leave the group not
        // generated (0).
        assertEquals(activity.getString(R.string.number_teams_error), toast());
        assertEquals(0, groups.getGroupById(cup.getId()).getGenerated());
    }

    @Test
    public void newTournamentDrawsTheBracket() {
        Set<Long> ids = new HashSet<>();
        for (String name : new String[]{"A", "B", "C", "D"}) {
            ids.add(team(name, 0).getId());
        }
        ListTemplatesActivity activity = teams().get();
        activity.findViewById(R.id.bNewTournament).performClick();

        GameDAO games = new GameDAO(activity);
        List<Game> first = games.getGamesOfGroup(cup.getId(), 0);
        // Round 0 of four teams has two games. Together they must hold all four ids, and a set of
        // four ids from four slots means each appears once.
        assertEquals(2, first.size());
        Set<Long> drawn = new HashSet<>();
        for (Game game : first) {
            drawn.add(game.getTeam1Id());
            drawn.add(game.getTeam2Id());
        }
        assertEquals(ids, drawn);
        List<Game> fin = games.getGamesOfGroup(cup.getId(), 1);
        assertEquals(1, fin.size());
        // The single final in round 1 has no team on either side yet (-1).
        assertEquals(-1, fin.get(0).getTeam1Id());
        assertEquals(-1, fin.get(0).getTeam2Id());
        assertEquals(1, groups.getGroupById(cup.getId()).getGenerated());
        assertEquals(ListGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Starting marks the group as generated (1), opens the games list and finishes this
        // screen.
        assertTrue(activity.isFinishing());
    }
}
