package com.belrorio.tournamentmanager.util;

import android.content.Context;

import com.belrorio.tournamentmanager.dao.TemplateDAO;

/**
 * Picks the colour names of tiles and rows; the drawables and colours are named after them.
 */
public class ThemeHelper {

    public static final String AHEAD_COLOR = "green";
    public static final String BEHIND_COLOR = "orange";

    /**
     * A game tile's colour: ahead, behind, or the group's colour when the scores are level.
     */
    public static String getColorResourceIdentifier(int value, int otherValue, String groupColor) {
        if (value > otherValue) {
            return AHEAD_COLOR;
        }
        return value < otherValue ? BEHIND_COLOR : groupColor;
    }

    /**
     * A team row's colour: the group's leader and last get their own colours, everyone else, or
     * every team of a level field, the group's colour.
     */
    public static String getColorResourceIdentifier(int value, TemplateDAO templateDao, long groupId, String groupColor) {
        int max = templateDao.getMaxTemplateValue(groupId);
        int min = templateDao.getMinTemplateValue(groupId);
        if (max == min) {
            return groupColor;
        }
        if (value == max) {
            return AHEAD_COLOR;
        }
        return value == min ? BEHIND_COLOR : groupColor;
    }

    /**
     * The drawable named "name_suffix", or 0 when there is none.
     */
    public static int getControlBackgroundResource(String name, String suffix, Context context) {
        return context.getResources().getIdentifier(name + "_" + suffix, "drawable", context.getPackageName());
    }
}
