/*
 * Declares one cleanup hook, releaseResources; AddGameActivity implements it by closing its game
 * DAO when it is destroyed.
 */
package com.belrorio.tournamentmanager;

public interface ActivityDynamics {
	public void releaseResources();
}
