/*
 * Plain addition and subtraction with no clamping to any range, so int overflow wraps, e.g.
 * Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
 */
package com.belrorio.tournamentmanager.util;

import android.content.Context;

/**
 * The value a + or - step gives.
 */
public class CounterHelper {

    public static int getPlusResultValue(Context context, int value, int step) {
        return value + step;
    }

    public static int getMinusResultValue(Context context, int value, int step) {
        return value - step;
    }
}
