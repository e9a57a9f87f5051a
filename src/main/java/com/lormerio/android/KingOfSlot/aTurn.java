/*
 * Records one slot turn: start wheel positions, hold flags, resulting positions, this turn's win
 * and the running total. Simulate creates one per hold combination each round, matches turns
 * across rounds by comparing getResultString with getStartString, and uses the hold helpers to
 * prune turns that break the hold rules.
 */
package com.lormerio.android.KingOfSlot;

public class aTurn {

	 public int[] swheels;
	 public int[] rwheels;
	 public boolean[] holds;
	 public long roundwin = 0;
	 public long totalwin = 0;
     public long score = 0;

	 public aTurn(int no) {
	     swheels = new int[no];
	     rwheels = new int[no];
	     holds = new boolean[no];
	     roundwin = 0;
	     totalwin = 0;
	     score = 0;
	 }
	 
     /**
      * Continues from a previous turn by carrying its totals forward; holds and rwheels stay null
      * until assigned.
      */
     public aTurn(aTurn lastTurn) {
        roundwin = 0;
        totalwin = 0;
        score = 0;
        if (lastTurn != null) {
        	totalwin = lastTurn.totalwin;
        	score = lastTurn.score;
        	// Shares the previous turn's result array rather than copying it.
        	swheels = lastTurn.rwheels;
        }
     }

     public aTurn(int[] swheels, boolean[] holds, int[] rwheels,
	    		    int roundwin, long totalwin, long score) {
	     this.swheels = swheels;
	     this.holds = holds;
	     this.rwheels = rwheels;
	     this.roundwin = roundwin;
	     this.totalwin = totalwin;
	     this.score = score;
	 }
	 
     
     //show the holds
     public String getHoldString() {
    	 StringBuilder sb = new StringBuilder();
    	 for (int i=0;i<holds.length;i++) {
    		sb.append("|");
    	    if (holds[i]) {
    		 sb.append('H');
    	    } else {
   		     sb.append(' ');
   	        }
    	 }
    	 // Drops the leading separator, so holds {true,false,true} give "H| |H".
    	 return sb.length() == 0 ? "" : sb.substring(1);
     }
     
     //show the slot wheels
     private static String getString(int[] wheels) {
    	 StringBuilder sb = new StringBuilder();
    	 for (int i=0;i<wheels.length;i++) {
    		sb.append("|");
    		// Zero-pads to two digits, so wheels {3,12,0} give "03|12|00".
    		sb.append(String.format("%02d",wheels[i]));
    	 }
    	 return sb.length() == 0 ? "" : sb.substring(1);
     }
     
     public String getStartString() {
    	 return getString(swheels);
     }
	 
	 public String getResultString() {
		 return getString(rwheels);
	 }
	 
	 //holds for wheel 1, 2 and 3
	 public static boolean[] getHolds(boolean x1, boolean x2, boolean x3) {
	    boolean[] res = {x1,x2,x3}; 
	    return res;
	 }

	 public static boolean hasHold(boolean[] holds) {
		 for (int i=0; i< holds.length;i++) {
		   if (holds[i]) return true;
		 }
		 return false;
	 }

	 public boolean hasHold() {
		return hasHold(holds);
	 }

	 /**
	  * Reads only indexes 0 to 2, matching the three-wheel arrays from getHolds.
	  */
	 public int noOfHolds() {
			int res = 0;
		    if (holds[0]) res++;
		    if (holds[1]) res++;
		    if (holds[2]) res++;
		    return res;
	 }
	 
}
