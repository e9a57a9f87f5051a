/*
 * Contract for a player: a name, a view, seeded new games and numbered turns.
 */
package com.lormerio.android.KingOfSlot;

import android.view.View;

public interface IGameClient {
	
	public String getName();

	public View getClientView();

	public void doTurn(long turnno);

	public void newGame(long seed);

}
