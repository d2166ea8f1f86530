package com.belrorio.tournamentmanager.util;

/**
 * Renumbers the rows around a move in the lists' sortItems.
 */
public class SortingHelper {

    /**
     * The first position from counter on that is neither of the two positions the move took.
     */
    public static long getNewPosition(long counter, long movedTo, long pushedTo) {
        long position = counter;
        while (position == movedTo || position == pushedTo) {
            position++;
        }
        return position;
    }
}
