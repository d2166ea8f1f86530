package com.belrorio.tournamentmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests do as a person would: start screens, tap rows, menus and dialogs.
 */
final class Screens {

    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Starts the screen with the intent the last screen started, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + screen.getSimpleName() + " to start, got " + intent);
        }
        return start(screen, intent);
    }

    /** Hands the intent the form started back to the list screen below it (singleTop). */
    static void returnTo(Activity form, ActivityController<?> list) {
        list.newIntent(shadowOf(form).getNextStartedActivity());
        idle();
    }

    static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position, int viewId) {
        row(list, position).findViewById(viewId).performClick();
        idle();
    }

    static void longClick(ListView list, int position, int viewId) {
        row(list, position).findViewById(viewId).performLongClick();
        idle();
    }

    static void longClickItem(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the latest list dialog (the app's or the consent form's). */
    static void pick(int which) {
        Dialog dialog = dialog();
        ListView items = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        items.performItemClick(null, which, which);
        idle();
    }

    /** Presses the latest dialog's positive button (yes / OK). */
    static void yes() {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the latest dialog's text field and presses OK. */
    static void enter(String value) {
        EditText field = find(dialog().getWindow().getDecorView(), EditText.class);
        field.setText(value);
        yes();
    }

    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The drawable resource a view's background was made from. */
    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
