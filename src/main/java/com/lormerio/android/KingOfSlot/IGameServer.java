/*
 * Contract for the game side: name, Android context, reel symbol tables and the win for a set of
 * wheel positions.
 */
package com.lormerio.android.KingOfSlot;

import android.content.Context;

public interface IGameServer {
	public String getName();
	
	public Context getGameContext();
	
	public int[][] getReels();
	
	public void setWin(aTurn turninfo);
	
	public int getWin(int[] ws);
}
