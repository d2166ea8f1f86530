/*
 * Checks the home screen's settings, consent, ads, premium purchase and outside links under
 * Robolectric. Tests read state back from two SharedPreferences files: "inapp" holds the premium
 * flag, keyed by the product id, and "preferences" holds the consent choice. HandedPurchases
 * decides what a buy returns, and it is cleared after each test so a queued purchase cannot reach
 * the next one. Screens opened from the home menu are followed through the intent the home screen
 * started. A pause and resume of the home controller makes it pick up changes made elsewhere.
 */
package com.belrorio.tournamentmanager;

import static com.belrorio.tournamentmanager.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.android.billingclient.api.HandedPurchases;
import com.android.billingclient.api.Purchase;
import com.belrorio.tournamentmanager.dao.GroupDAO;
import com.belrorio.tournamentmanager.util.BackupHelper;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPremiumTest {

    /**
     * The product id is also the key of the premium flag in the "inapp" preferences.
     */
    private static final String PREMIUM = "com.belrorio.tournamentmanager.inapp.premium";

    @After
    public void clearPurchases() {
        // Drops any purchase a test queued, so each test starts with no purchase handed.
        HandedPurchases.clear();
    }

    private ActivityController<ListGroupsActivity> home() {
        return start(ListGroupsActivity.class, new Intent());
    }

    /**
     * False both when the flag is unset and when it is stored as false.
     */
    private static boolean premium(Context context) {
        return context.getSharedPreferences("inapp", Context.MODE_PRIVATE).getBoolean(PREMIUM, false);
    }

    /**
     * Null means no consent choice has been stored yet.
     */
    private static String consent(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("consent_status", null);
    }

    /**
     * Returns the banner only when the container is visible and holds exactly one child; null
     * stands for "no banner shown".
     */
    private static View banner(ListGroupsActivity activity) {
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        return container.getVisibility() == View.VISIBLE && container.getChildCount() == 1 ? container.getChildAt(0) : null;
    }

    /**
     * The menu is rebuilt and the looper run first, so item titles and visibility match the
     * current state.
     */
    private static Menu menu(ListGroupsActivity activity) {
        activity.invalidateOptionsMenu();
        idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private SettingsActivity settings(ListGroupsActivity home) {
        Screens.menu(home, R.id.settings);
        return follow(home, SettingsActivity.class).get();
    }

    @Test
    public void restoreBringsBackTheBackedUpDatabase() {
        ActivityController<ListGroupsActivity> home = home();
        GroupDAO groups = new GroupDAO(home.get());
        groups.createGroup("Kept", 1, "", "red", 0, "");
        // The backup is taken while "Kept" is the only group, and a success toast is expected.
        SettingsActivity settings = settings(home.get());
        settings.findViewById(R.id.bBackup).performClick();
        assertEquals(settings.getString(R.string.backup_done), toast());

        // "Later" is added after the backup, so a working restore must remove it again.
        groups.createGroup("Later", 1, "", "red", 1, "");
        settings.findViewById(R.id.bRestore).performClick();
        assertEquals(settings.getString(R.string.restore_done), toast());
        // Pausing and resuming the home screen makes it reload its list after the database was
        // replaced.
        home.pause().resume();
        idle();
        ListView list = home.get().findViewById(R.id.lGroups);
        assertEquals(1, list.getCount());
        assertEquals("Kept", text(row(list, 0), R.id.tName));
    }

    @Test
    public void restoreWithoutAValidBackupChangesNothing() throws Exception {
        ActivityController<ListGroupsActivity> home = home();
        new GroupDAO(home.get()).createGroup("Kept", 1, "", "red", 0, "");
        SettingsActivity settings = settings(home.get());
        // No backup has been made yet, so restore must report a failure.
        settings.findViewById(R.id.bRestore).performClick();
        assertEquals(settings.getString(R.string.restore_failed), toast());

        // A backup path holding bytes that are not a database must also fail, leave the
        // data-changed flag unset and keep the single group.
        File backup = new File(settings.getExternalFilesDir(null), SettingsActivity.BACKUP_NAME);
        Files.write(backup.toPath(), "not a database".getBytes());
        settings.findViewById(R.id.bRestore).performClick();
        assertEquals(settings.getString(R.string.restore_failed), toast());
        assertFalse(BackupHelper.dataChanged);
        assertEquals(1, new GroupDAO(home.get()).getAllGroups().size());
    }

    @Test
    public void firstStartAsksForConsentAndLoadsTheChosenBanner() {
        ListGroupsActivity activity = home().get();
        // The premium key is written on first start, though as false, and no banner is shown until
        // consent is given.
        assertTrue(activity.getSharedPreferences("inapp", Context.MODE_PRIVATE).contains(PREMIUM));
        assertFalse(premium(activity));
        assertNull(banner(activity));

        // The first consent option stores PERSONALIZED and loads an AdView into the container.
        pick(0);
        assertEquals("PERSONALIZED", consent(activity));
        assertTrue(banner(activity) instanceof AdView);
    }

    @Test
    public void adFreeChoiceOpensThePremiumScreen() {
        ListGroupsActivity activity = home().get();
        // The third consent option leads to the premium screen instead of an ad choice.
        pick(2);
        assertNotNull(follow(activity, PremiumActivity.class));
    }

    @Test
    public void changeConsentShowsTheFormAgainAndKeepsTheNewChoice() {
        ListGroupsActivity activity = home().get();
        pick(0);
        // The change-consent item is only checked after a choice has been made; picking the second
        // option then stores NON_PERSONALIZED.
        assertTrue(menu(activity).findItem(R.id.changeConsent).isVisible());
        Screens.menu(activity, R.id.changeConsent);
        pick(1);
        assertEquals("NON_PERSONALIZED", consent(activity));
    }

    @Test
    public void buyingEndsUnpaidUnlessAPurchaseIsHanded() {
        ActivityController<ListGroupsActivity> home = home();
        pick(0);
        Screens.menu(home.get(), R.id.goPremium);
        PremiumActivity premium = follow(home.get(), PremiumActivity.class).get();
        assertEquals(home.get().getString(R.string.go_premium_be_happy), text(premium.getWindow().getDecorView(), R.id.tTitle));
        assertEquals(home.get().getString(R.string.go_premium), text(premium.getWindow().getDecorView(), R.id.tMessage));

        // With no purchase handed, buying ends with the "not completed" toast, the flag stays
        // false and the menu still offers premium.
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertEquals(premium.getString(R.string.purchase_not_completed), toast());
        assertFalse(premium(premium));
        assertEquals(premium.getString(R.string.go_premium), menu(home.get()).findItem(R.id.goPremium).getTitle().toString());

        // A pending purchase must not grant premium.
        HandedPurchases.handNext(PREMIUM, Purchase.PurchaseState.PENDING);
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertFalse(premium(premium));

        // Only a purchased state sets the flag, and every handed purchase must be acknowledged.
        HandedPurchases.handNext(PREMIUM, Purchase.PurchaseState.PURCHASED);
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertTrue(premium(premium));
        assertTrue(HandedPurchases.allAcknowledged());

        // After resuming, the premium user loses the consent item and the banner, and the menu
        // title changes.
        home.pause().resume();
        idle();
        Menu menu = menu(home.get());
        assertEquals(premium.getString(R.string.premium_user), menu.findItem(R.id.goPremium).getTitle().toString());
        assertFalse(menu.findItem(R.id.changeConsent).isVisible());
        assertNull(banner(home.get()));
    }

    @Test
    public void outsideLinksStartTheirIntentsOnlyWhenOnline() {
        ListGroupsActivity activity = home().get();
        int[] links = {R.id.privacyPolicy, R.id.termsAndConditions, R.id.rate, R.id.moreApps, R.id.emailSupport};
        for (int link : links) {
            Screens.menu(activity, link);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertNotNull(intent);
            // Each of the five links starts either a view or a send-to intent.
            assertTrue(Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SENDTO.equals(intent.getAction()));
        }
        Screens.menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser, and the send intent is carried in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, every link must start nothing and show the offline toast
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (int link : links) {
            Screens.menu(activity, link);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.not_online), toast());
        }
    }
}
