/*
 * Static helpers with no state of their own except one Random. Every screen start builds an Intent
 * and hands it to Context.startActivity. Preferences are read from or written to named private
 * SharedPreferences files, and a missing key reads as false. The value checks treat null and empty
 * alike as invalid.
 */
package com.belrorio.tournamentmanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrorio.tournamentmanager.R;

import java.util.List;
import java.util.Random;

/**
 * Helpers shared by every screen: toasts, strings, starting screens and outside apps, the
 * keyboard, value checks and the boolean preferences.
 */
public class Globals {

    /**
     * One instance serves every getUniqueId call, so its values can repeat across calls.
     */
    private static final Random random = new Random();

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getStringFromResources(int id, Context context) {
        return context.getResources().getString(id);
    }

    /**
     * The bundle may be null; the flags are added to the intent as they are.
     */
    public static void startGenericActivity(Context context, Bundle bundle, int flags, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // A null bundle simply adds no extras, so callers without data can pass null.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Passing 0 adds no flags.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public static void startExternalActivity(String url, String action, Context context) {
        context.startActivity(new Intent(action, Uri.parse(url)));
    }

    /**
     * Shares the URL as plain text through the chooser.
     */
    public static void startExternalActivity(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // The null title leaves the chooser with the system's default heading.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void startEmailActivity(Context context, String[] addresses, String subject, String text) {
        // The mailto: URI with ACTION_SENDTO offers only apps that handle email; recipients,
        // subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    public static String getSupportEmailSubject(Context context) {
        return getStringFromResources(R.string.support_email_subject, context);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing service and no active network give null, and either one counts as not
        // connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the view's window token, so the view must be attached to
        // a window for this to act.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isValidValue(CharSequence value) {
        // Null and length 0 are both invalid, so "" fails while " " passes.
        return value != null && value.length() > 0;
    }

    public static boolean isValidValue(String[] values) {
        return values != null && values.length > 0;
    }

    public static boolean isValidValue(List<?> values) {
        return values != null && !values.isEmpty();
    }

    public static void savePreferences(String key, boolean value, String preferencesName, Context context) {
        // apply writes in the background, so a read right after sees the new value in memory, but
        // the file may not be written yet.
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean isPremiumUser(Context context) {
        // False until that key has been stored as true in the "inapp" file.
        return context.getSharedPreferences("inapp", Context.MODE_PRIVATE)
                .getBoolean("com.belrorio.tournamentmanager.inapp.premium", false);
    }

    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        // False when the key was never stored.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("is_eea_or_unknown", false);
    }

    public static boolean isPowerOfTwo(int number) {
        // A power of two has a single set bit, and subtracting 1 clears it, e.g. 8 & 7 = 0 is true
        // and 6 & 5 = 4 is false. The > 0 test excludes 0 and every negative number, including
        // Integer.MIN_VALUE.
        return number > 0 && (number & (number - 1)) == 0;
    }

    /**
     * A random whole number from min to max, both included.
     */
    public static int getUniqueId(int min, int max) {
        // nextInt needs a bound above 0, so max must be at least min. For example, min 3 and max 5
        // give bound 3 and results 3, 4 or 5. A span as wide as the int range overflows the bound
        // and throws IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }
}
