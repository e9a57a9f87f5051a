package com.lormerio.android.shared;

/** Gui tools. */
public class GuiTools {
	/**
	 * Process-wide counter starting at 1. Each call returns the next value, so ids stay distinct
	 * until the int wraps.
	 */
	private static int guiId = 1;
	
	/** Get a unique module running gui id. */
	public static int getGuiId() {
		return guiId++;
	}
}
