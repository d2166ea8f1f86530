/*
 * Drives the model-list screen as a user would and checks both what it shows and what is stored.
 * Setup stores two models and makes each AsyncTask run inline, so a load has finished by the time
 * the call that started it returns. Each test opens ListModelsActivity for group 7, named "Cup",
 * through the shared Screens helpers. The tests then compare the rows against ModelDAO and
 * TemplateDAO, which use the same application context as the screen. The executor override is
 * undone after every test.
 */
package com.belrorio.tournamentmanager;

import static com.belrorio.tournamentmanager.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belrorio.tournamentmanager.dao.ModelDAO;
import com.belrorio.tournamentmanager.dao.TemplateDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Used by the tests to read and write models without going through the screen.
     */
    private ModelDAO models;
    /**
     * Holds the teams stored for a group; the tap test reads group 7 through it.
     */
    private TemplateDAO templates;

    @Before
    public void storeModels() {
        // The list loads in an AsyncTask: run it in place so each step is done when it returns.
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
        models = new ModelDAO(RuntimeEnvironment.getApplication());
        templates = new TemplateDAO(RuntimeEnvironment.getApplication());
        // Lions is stored before Bears, yet the tests expect Bears on row 0.
        models.createNewModel("Lions", "", 1);
        models.createNewModel("Bears", "", 1);
    }

    @After
    public void restoreExecutor() {
        // Clears the executor override set in storeModels so it does not carry into other tests.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /**
     * The group extras use literal keys; the id 7 is the group that tapped models are added to as
     * teams.
     */
    private ActivityController<ListModelsActivity> screen() {
        Intent intent = new Intent()
                .putExtra("extra_key_selected_group_id", 7L)
                .putExtra("extra_key_selected_group_name", "Cup");
        return start(ListModelsActivity.class, intent);
    }

    private ListView list(ListModelsActivity activity) {
        return activity.findViewById(R.id.lModels);
    }

    @Test
    public void listsAndSearchesModels() {
        ListModelsActivity activity = screen().get();
        // Two rows with Bears first, so the list is not in insertion order.
        assertEquals(2, list(activity).getCount());
        assertEquals("Bears", text(row(list(activity), 0), R.id.tName));

        ((EditText) activity.findViewById(R.id.eSetText)).setText("ion");
        activity.findViewById(R.id.bSearchModel).performClick();
        // The search has run; until its result is handed over, the shown list stays whole.
        assertEquals(2, list(activity).getAdapter().getCount());
        // Running the looper delivers the filtered result; only "Lions" contains "ion", so one row
        // remains.
        idle();
        assertEquals(1, list(activity).getCount());
        assertEquals("Lions", text(row(list(activity), 0), R.id.tName));
    }

    @Test
    public void tapAddsTheModelAsATeamOnce() {
        ListModelsActivity activity = screen().get();
        ListView list = list(activity);
        // Row 1 is Lions. The second identical tap must not add a second team, so the count for
        // group 7 stays at 1.
        list.performItemClick(row(list, 1), 1, 1);
        list.performItemClick(row(list, 1), 1, 1);
        assertNotEquals(-1, templates.templateExists("Lions", 7L));
        assertEquals(1, templates.getTemplatesCount(7L));
        // The static flag is expected to be set once a team has been added.
        assertTrue(ListTemplatesActivity.dataChanged);
    }

    @Test
    public void longPressDeletesAndMenuDeletesAll() {
        ListModelsActivity activity = screen().get();
        // Row 0 is Bears; the long press asks for confirmation, and yes() accepts it.
        longClickItem(list(activity), 0);
        yes();
        assertEquals(-1, models.modelExists("Bears"));
        assertEquals(1, list(activity).getCount());

        // Deleting all also asks first; afterwards the empty-list view must be visible.
        menu(activity, R.id.deleteAllModels);
        yes();
        assertEquals(0, models.getModelsCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lEmptyListModels).getVisibility());
    }

    @Test
    public void addAndRenameThroughTheForm() {
        // The controller is kept so the form's result intent can be handed back to this same list
        // screen.
        ActivityController<ListModelsActivity> screen = screen();
        menu(screen.get(), R.id.addModel);
        AddModelActivity form = follow(screen.get(), AddModelActivity.class).get();
        EditText name = form.findViewById(R.id.eName);
        // "Lions" already exists, so saving must put an error on the field instead of saving.
        name.setText("Lions");
        menu(form, R.id.saveGame);
        assertNotNull(name.getError());
        name.setText("Wolves");
        menu(form, R.id.saveGame);
        // Wolves is saved, and the list gets the form's intent as a new intent, which gives 3
        // rows.
        returnTo(form, screen);
        assertEquals(3, list(screen.get()).getCount());

        // Sorted as Bears, Lions, Wolves, row 2 is Wolves; its edit button opens the form for
        // renaming.
        click(list(screen.get()), 2, R.id.bEdit);
        AddModelActivity rename = follow(screen.get(), AddModelActivity.class).get();
        ((EditText) rename.findViewById(R.id.eName)).setText("Hawks");
        menu(rename, R.id.saveGame);
        returnTo(rename, screen);
        assertEquals(-1, models.modelExists("Wolves"));
        // Renaming removes "Wolves", and the new order Bears, Hawks, Lions puts Hawks on row 1.
        assertEquals("Hawks", text(row(list(screen.get()), 1), R.id.tName));
    }
}
