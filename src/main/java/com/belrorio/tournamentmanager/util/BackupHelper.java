package com.belrorio.tournamentmanager.util;

/**
 * Set when the database file was replaced from outside (a restore); the groups screen then
 * reopens its DAOs and reloads.
 */
public class BackupHelper {

    public static boolean dataChanged;
}
