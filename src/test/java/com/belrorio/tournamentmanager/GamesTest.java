/*
 * Drives the games screen end to end under Robolectric. Setup stores a group with four teams,
 * opens the teams screen, taps its new-tournament button and follows the screen that starts to
 * ListGamesActivity. Each test acts through views, menus and dialogs, then reads the result back
 * through GameDAO by group, phase and place, so both what is shown and what is stored are checked.
 * ListGamesActivity keeps its sorting state in static fields, which releaseStatics clears after
 * every test so one test's sort cannot leak into the next.
 */
package com.belrorio.tournamentmanager;

import static com.belrorio.tournamentmanager.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belrorio.tournamentmanager.dao.GameDAO;
import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;
import com.belrorio.tournamentmanager.model.Game;
import com.belrorio.tournamentmanager.model.Group;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    /**
     * Kept as a field so stored() can read games back after the screen has changed them.
     */
    private GameDAO games;
    /**
     * The group under test; its id scopes every DAO query below.
     */
    private Group cup;
    /**
     * The games screen opened by the setup; tests reach the live activity through get().
     */
    private ActivityController<ListGamesActivity> screen;

    /** Four teams, drawn into a bracket by the teams screen, which then opens the games screen. */
    @Before
    public void drawATournament() {
        GroupDAO groups = new GroupDAO(RuntimeEnvironment.getApplication());
        TemplateDAO templates = new TemplateDAO(RuntimeEnvironment.getApplication());
        games = new GameDAO(RuntimeEnvironment.getApplication());
        cup = groups.createGroup("Cup", 2, "", "blue", 0, "");
        // Four teams give an opening phase of two games and a one-game final, which the phase
        // tests count on.
        for (String name : new String[]{"A", "B", "C", "D"}) {
            templates.createTemplate(name, "", "blue", 0, 0, 0, 0, 1, 0, 0, 0L, "", cup.getId(), null);
        }
        // The teams screen gets the group's id, name and colour; blue later shows as the
        // background of a level tile.
        Intent intent = new Intent()
                .putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_ID, cup.getId())
                .putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_NAME, "Cup")
                .putExtra(ListTemplatesActivity.EXTRA_SELECTED_GROUP_COLOR, "blue");
        ListTemplatesActivity teams = start(ListTemplatesActivity.class, intent).get();
        // Drawing the bracket stores the games and starts the games screen, which follow then
        // picks up.
        teams.findViewById(R.id.bNewTournament).performClick();
        screen = follow(teams, ListGamesActivity.class);
    }

    @After
    public void releaseStatics() {
        // These fields belong to the class, not the instance, so a test that ends mid-sort would
        // otherwise start the next one in sorting mode.
        ListGamesActivity.sortingContext = false;
        ListGamesActivity.gameToMove = null;
        ListGamesActivity.gameToReorder = null;
    }

    private ListView list() {
        return screen.get().findViewById(R.id.lGames);
    }

    /**
     * Index is the game's place in its phase as getGamesOfGroup returns it; here phase 0 holds the
     * opening games and phase 1 the final.
     */
    private Game stored(int phase, int index) {
        return games.getGamesOfGroup(cup.getId(), phase).get(index);
    }

    /**
     * The phase summary is not part of the list, so it is read from the window's decor view.
     */
    private String phaseSummary() {
        return text(screen.get().getWindow().getDecorView(), R.id.tPhase);
    }

    @Test
    public void showsOnePhaseAndMovesOnlyToPhasesWithGames() {
        // The screen opens on the opening phase: its first game shows both team names and a
        // starting score of 0.
        View first = row(list(), 0);
        assertFalse(text(first, R.id.tName1).isEmpty());
        assertFalse(text(first, R.id.tName2).isEmpty());
        assertEquals("0", text(first, R.id.tValue1));
        assertEquals("4", phaseSummary());

        // Stepping back from the first phase keeps its two games, and stepping forward past the
        // final keeps its one game. The summary reads 4 in the opening phase and 2 in the final.
        screen.get().findViewById(R.id.bPreviousPhase).performClick();
        assertEquals(2, list().getCount());
        screen.get().findViewById(R.id.bNextPhase).performClick();
        assertEquals(1, list().getCount());
        assertEquals("2", phaseSummary());
        screen.get().findViewById(R.id.bNextPhase).performClick();
        assertEquals(1, list().getCount());
    }

    @Test
    public void scoringCarriesTheWinnerIntoTheNextPhase() {
        // Both opening games are read before any tap so that their team ids can be compared with
        // the final's slots afterwards.
        Game first = stored(0, 0);
        Game second = stored(0, 1);
        // One tap takes the first team's score from 0 to 2, and that team, now ahead, fills the
        // final's first slot.
        click(list(), 0, R.id.vItem1);
        assertEquals(2, stored(0, 0).getValue1());
        assertEquals(first.getTeam1Id(), stored(1, 0).getTeam1Id());

        // The second game's winner is its second team, and it fills the final's second slot.
        click(list(), 1, R.id.vItem2);
        assertEquals(second.getTeam2Id(), stored(1, 0).getTeam2Id());

        // Tapping the other tile makes game 0 level at 2 to 2. With no leader, the final's first
        // slot goes back to -1, while the slot fed by the other game stays.
        click(list(), 0, R.id.vItem2);
        assertEquals(-1, stored(1, 0).getTeam1Id());
        assertEquals(second.getTeam2Id(), stored(1, 0).getTeam2Id());
    }

    @Test
    public void tilesShowWhoIsAheadOrTheGroupsColourWhenLevel() {
        View level = row(list(), 0);
        // A level game shows the group's blue on both tiles; after one tap the leader's tile turns
        // green and the trailing one orange.
        assertEquals(R.drawable.blue_500_square_drawable, background(level.findViewById(R.id.vItem1)));
        click(list(), 0, R.id.vItem1);
        View ahead = row(list(), 0);
        assertEquals(R.drawable.green_500_square_drawable, background(ahead.findViewById(R.id.vItem1)));
        assertEquals(R.drawable.orange_500_square_drawable, background(ahead.findViewById(R.id.vItem2)));
    }

    @Test
    public void longPressATileEditsAddsSubtractsAndResets() {
        // A long press opens the tile's actions: 0 sets, 1 adds, 2 subtracts and 3 resets, each
        // finished through a dialog.
        longClick(list(), 0, R.id.vItem1);
        pick(0);
        enter("7");
        assertEquals(7, stored(0, 0).getValue1());

        longClick(list(), 0, R.id.vItem1);
        pick(0);
        // 3000000000 does not fit an int, so the entry is refused with the out-of-range toast and
        // the stored 7 stays.
        enter("3000000000");
        assertEquals(screen.get().getString(R.string.value_out_of_range), toast());
        assertEquals(7, stored(0, 0).getValue1());

        // Adding 5 and then subtracting 1 from 0 leaves 4 for the second team.
        longClick(list(), 0, R.id.vItem2);
        pick(1);
        enter("5");
        longClick(list(), 0, R.id.vItem2);
        pick(2);
        enter("1");
        assertEquals(4, stored(0, 0).getValue2());

        // Reset, once confirmed, zeroes only the long-pressed side, and the second team keeps its
        // 4.
        longClick(list(), 0, R.id.vItem1);
        pick(3);
        yes();
        assertEquals(0, stored(0, 0).getValue1());
        assertEquals(4, stored(0, 0).getValue2());
    }

    @Test
    public void tapARowLocksOrResetsTheGame() {
        // Tapping the row, not a tile, opens the game's menu. Option 0 locks the game, which
        // stores 1 and disables both tiles.
        click(list(), 0, R.id.vItem1);
        click(list(), 0, R.id.vItem);
        pick(0);
        assertEquals(1, stored(0, 0).getLocked());
        View row = row(list(), 0);
        assertFalse(row.findViewById(R.id.vItem1).isEnabled());
        assertFalse(row.findViewById(R.id.vItem2).isEnabled());

        // On a locked game the first option reads unlock. Option 1 resets after confirmation,
        // zeroing the score and taking the winner back out of the final.
        click(list(), 0, R.id.vItem);
        ListView options = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        assertEquals(screen.get().getString(R.string.unlock), options.getAdapter().getItem(0));
        pick(1);
        yes();
        assertEquals(0, stored(0, 0).getValue1());
        assertEquals(-1, stored(1, 0).getTeam1Id());
    }

    @Test
    public void addGameByTypedNameGoesToTheOpenPhase() {
        ((EditText) screen.get().findViewById(R.id.eSetText)).setText("Friendly");
        // A name typed into the quick field adds a game without opening the form.
        screen.get().findViewById(R.id.bAddGame).performClick();
        // The shown phase still lists its two drawn games. Stepping back shows one row, the added
        // game, with its name in tName rather than in the two team fields.
        assertEquals(2, list().getCount());
        screen.get().findViewById(R.id.bPreviousPhase).performClick();
        assertEquals(1, list().getCount());
        assertEquals("Friendly", text(row(list(), 0), R.id.tName));
    }

    @Test
    public void addGameThroughTheFormValidatesAndKeepsTheColour() {
        // The form refuses a minimum beyond int range by putting an error on the field, and
        // gameExists gives -1 because nothing was stored.
        menu(screen.get(), R.id.addGame);
        AddGameActivity form = follow(screen.get(), AddGameActivity.class).get();
        ((EditText) form.findViewById(R.id.eName)).setText("Final replay");
        EditText min = form.findViewById(R.id.eMinValue);
        min.setText("3000000000");
        menu(form, R.id.saveGame);
        assertNotNull(min.getError());
        assertEquals(-1, games.gameExists("Final replay", cup.getId()));

        min.setText("1");
        HorizontalScrollView colors = form.findViewById(R.id.hColors);
        ((LinearLayout) colors.getChildAt(0)).getChildAt(1).performClick();
        menu(form, R.id.saveGame);
        // Once saved, the test is back on the games screen, and the new game sits one phase back,
        // as with the quick add.
        returnTo(form, screen);
        Game added = games.getGameById(games.gameExists("Final replay", cup.getId()));
        assertEquals(form.getResources().getStringArray(R.array.colors_array)[1], added.getColor());
        assertEquals(1, added.getMinValue());
        screen.get().findViewById(R.id.bPreviousPhase).performClick();
        assertEquals("Final replay", text(row(list(), 0), R.id.tName));
    }

    @Test
    public void updatingAnEditedGameKeepsItsFlags() {
        // Marks the first game completed in storage before editing, so the test can check that
        // saving the form keeps that flag.
        games.updateGame(1, stored(0, 0).getId(), "completed");
        // Passing the stored Game opens the form for editing that game rather than adding one.
        Intent edit = new Intent()
                .putExtra(ListGamesActivity.EXTRA_GAME, stored(0, 0))
                .putExtra(ListGamesActivity.EXTRA_SELECTED_GROUP_ID, cup.getId())
                .putExtra(ListGamesActivity.EXTRA_SELECTED_GROUP_NAME, "Cup");
        AddGameActivity form = start(AddGameActivity.class, edit).get();
        ((EditText) form.findViewById(R.id.eName)).setText("Opener");
        menu(form, R.id.saveGame);
        // Saving an edit asks a question first; option 0 is taken. The name then changes while
        // completed stays 1.
        pick(0);
        assertEquals("Opener", stored(0, 0).getName());
        assertEquals(1, stored(0, 0).getCompleted());
    }

    @Test
    public void gameFormAsksBeforeLeavingWithChanges() {
        menu(screen.get(), R.id.addGame);
        AddGameActivity form = follow(screen.get(), AddGameActivity.class).get();
        ((EditText) form.findViewById(R.id.eName)).setText("Draft");
        // With an unsaved name, the back handling asks first and the form finishes only after yes.
        form.onKeyDownAction();
        assertFalse(form.isFinishing());
        yes();
        assertTrue(form.isFinishing());
    }

    @Test
    public void sortSwapsTheGamesOrRefusesWithOneGame() {
        // In sorting mode, tapping game 0 and then game 1 swaps them, so the first team name moves
        // to row 1.
        String firstName = text(row(list(), 0), R.id.tName1);
        menu(screen.get(), R.id.sortGames);
        click(list(), 0, R.id.vItem1);
        click(list(), 1, R.id.vItem1);
        assertEquals(firstName, text(row(list(), 1), R.id.tName1));

        // The final holds one game, so sorting there is refused with a toast.
        screen.get().findViewById(R.id.bNextPhase).performClick();
        menu(screen.get(), R.id.sortGames);
        assertEquals(screen.get().getString(R.string.not_enough_entries_to_enable_sorting), toast());
    }

    @Test
    public void resetAllAndDeleteAllClearScoresAndWinners() {
        // A win in each opening game fills both final slots before the reset.
        click(list(), 0, R.id.vItem1);
        click(list(), 1, R.id.vItem2);
        // Reset all zeroes every opening score and takes both final slots back to -1.
        menu(screen.get(), R.id.resetAllGames);
        yes();
        List<Game> first = games.getGamesOfGroup(cup.getId(), 0);
        for (Game game : first) {
            assertEquals(0, game.getValue1() + game.getValue2());
        }
        assertEquals(-1, stored(1, 0).getTeam1Id());
        assertEquals(-1, stored(1, 0).getTeam2Id());

        // Delete all removes every game of the group and shows the empty-list view.
        menu(screen.get(), R.id.deleteAllGames);
        yes();
        assertEquals(0, games.getGamesCount(cup.getId()));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lEmptyListGames).getVisibility());
    }
}
