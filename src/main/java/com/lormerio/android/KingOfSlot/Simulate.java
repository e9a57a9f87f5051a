package com.lormerio.android.KingOfSlot;

import android.os.Handler;
import android.os.Message;

import com.lormerio.shared.math.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Explores hold choices round by round, driven by a seeded random sequence, and reports the range
 * of total wins after the last round.
 */
public class Simulate {

	IGameServer game = null;
    Handler gameHandler = null;
	int[][] reels = null;
	long gameSeed = 0;
	int noOfTurns = 0;
	boolean doTrace = false;  
    
	public Simulate(IGameServer gameserver, long seed, int turns, Handler mHandler) {
        game = gameserver;
        gameHandler = mHandler;
        reels = gameserver.getReels();
        gameSeed = seed;
        noOfTurns = turns;
	}

	/**
	 * Sends the lowest and highest total win after noOfTurns rounds as arg1 and arg2 of
	 * MSG_GAME_STATS; both longs are narrowed to int. With zero turns the seed turn is the only
	 * candidate, so both values are 0.
	 */
	public void doSimulate() {
		HashMap rounds = getAllPossibleTurns(game, gameSeed, reels, noOfTurns);
		
		ArrayList around = (ArrayList) rounds.get(noOfTurns);
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i=around.size()-1;i>-1;i--) {
        	aTurn turn = (aTurn) around.get(i);
        	min = Math.min(min, turn.totalwin);
        	max = Math.max(max, turn.totalwin);
       }
    
       Message msg = gameHandler.obtainMessage(KingOfSlot.MSG_GAME_STATS);
       msg.arg1 = (int) min;
       msg.arg2 = (int) max;
       gameHandler.sendMessage(msg);
	}


    /**
     * The no-hold option is always first and always present. After a win, or when the turn being
     * extended holds any wheel, it is the only option. Otherwise the six partial holds follow,
     * giving seven in all; holding all three wheels is never offered.
     */
    private static ArrayList getCombinations(boolean[] holds, boolean didWin) {
  	  ArrayList res = new ArrayList();
  	  res.add(aTurn.getHolds(false, false, false));
  	  if (didWin || aTurn.hasHold(holds)) return res;
  	  //possible combinations of holds
  	  res.add(aTurn.getHolds(true, false, false));
  	  res.add(aTurn.getHolds(false, true, false));
  	  res.add(aTurn.getHolds(false, false, true));
  	  res.add(aTurn.getHolds(true, true, false));
  	  res.add(aTurn.getHolds(true, false, true));
  	  res.add(aTurn.getHolds(false, true, true));
  	  return res;
    }

    /**
     * random offset for each wheel
     */
    public static void roll(int[] targets, Random rand) {
        // Each wheel takes its own draw, so the call order on rand fixes the whole offset sequence
        // for a seed. Worked number: arand 0.5 gives (int) 25 - 350 = -325.
        for (int i=0;i<targets.length;i++) {
	        double arand = rand.nextDouble();
	        //offset from -350 to -301 positions
	        targets[i] = (int) (50 * arand) -350;
        }
    }
    	
    /**
     * Returns a new array and leaves wheels unchanged. A held wheel keeps its position; the others
     * move by their offset and are wrapped onto the reel, e.g. 0 + (-325) on a 20-stop reel ends
     * at 15. holds needs at least wheels.length entries.
     */
    private static int[] doRoll(int[] wheels, int[] targets, boolean[] holds, int reels[][]) {
        int[] res = new int[wheels.length];
         for (int i=0;i<wheels.length;i++) {
             res[i] = wheels[i];
    	     if (!holds[i]) {
                 res[i] = res[i] + targets[i];
                 while (res[i]  > reels[i].length) res[i] -= reels[i].length ;
                 while (res[i]  < 0) res[i] += reels[i].length;
    	     }
         }
         return res;
    }

    /**
     * create a map of rounds and turns with each turn's win
     * and the total win over all rounds.
     */
    private static HashMap getAllPossibleTurns(IGameServer game,
    		          long seed,
    		          int[][] reels,
    		          int rounds2simulate) {
    	Random rand = new Random();
    	// Seeding makes the offsets, and so the whole tree of turns, repeat for the same seed.
    	rand.setSeed(seed);
    	int[] turns2do = new int[reels.length];
    	int[] currentWheels = new int[reels.length];
    	//all wheels start at position zero
    	for (int i=0;i<reels.length;i++) {
    		currentWheels[i] = 0;
        }
    	//create map for all turns to all rounds
    	HashMap rounds = new HashMap();
    	//for round 0 create turn 0 from current stop position
    	ArrayList rdata = new ArrayList();
    	// The seed turn counts as holding every wheel, so round 1 offers only the no-hold option.
    	// It uses currentWheels as both start and result; currentWheels is later replaced by a new
    	// array rather than changed.
    	aTurn turn = new aTurn(currentWheels, aTurn.getHolds(true, true, true), currentWheels, 0, 0, -1);
    	rdata.add(turn);
    	rounds.put(0, rdata);
    	for (int r = 1; r <= rounds2simulate; r++) {
    		//create list of turns for this round
    		rdata = new ArrayList();
    		// This String key sits beside the Integer round keys; doOptimize reads it as the last
    		// round number.
    		rounds.put("rounds.max", r);
        	rounds.put(r, rdata);
        	//get all turns from previous round
        	ArrayList wo = (ArrayList) rounds.get(r-1);
        	
        	//for each result keep only the turns with the highest and
        	//the lowest total win
        	HashMap difRes = new HashMap();
        	for (int wono=0;wono<wo.size();wono++) {
        		turn = (aTurn) wo.get(wono);
        		
        		// Turns with the same result are merged, keeping only the one with the highest and
        		// the one with the lowest total win; one turn can fill both slots.
        		String maxkey = "max" + turn.getResultString();
        		String minkey = "min" + turn.getResultString();
        		if (difRes.containsKey(maxkey)) {
        			aTurn res = (aTurn) difRes.get(maxkey);
        			if (res.totalwin < turn.totalwin) difRes.put(maxkey, turn);
        		} else { 
        			difRes.put(maxkey, turn);
        		}
        		if (difRes.containsKey(minkey)) {
        			aTurn res = (aTurn) difRes.get(minkey);
        			if (res.totalwin > turn.totalwin) difRes.put(minkey, turn);
        		} else { 
        			difRes.put(minkey, turn);
        		}
            }
        	
        	//random offsets for this round
        	roll(turns2do, rand);
        	
        	//add all possible turns of this round for each kept turn
        	Iterator it = difRes.keySet().iterator();
        	while (it.hasNext()) {
	        	Object key = it.next();
	        	turn = (aTurn) difRes.get(key);
	        	long totalwin = turn.totalwin;
	        	ArrayList comps = getCombinations(turn.holds,(turn.roundwin > 0));
	            for (int c=0; c<comps.size(); c++) {
	               boolean[] aHold = (boolean[]) comps.get(c);
	               // The roll starts from the round's common wheel position, while the new turn
	               // records the kept turn's result as its start.
	               int[] trw = doRoll(currentWheels, turns2do, aHold, reels);
	               int win = game.getWin(trw);
	               aTurn next = new aTurn(turn.rwheels, aHold, trw, win, totalwin + win, -1);
	               rdata.add(next);
	            }
        	}
        	//prepare new current wheels for this round
        	currentWheels = doRoll(currentWheels, turns2do, aTurn.getHolds(false, false, false), reels);
    	}
    	return rounds;
    }

    /**
     * Counts distinct results per round, from round 1 until a round key is missing; a null map
     * counts 0.
     */
    private long countCombinations(HashMap rounds) {
    	long countOptions = 0;
        int rix = 1;
        //rounds tested from 1 - counted from 1
        while (rounds != null ? rounds.containsKey(rix) : false) {
        	ArrayList around = (ArrayList) rounds.get(rix);
        	//count distinct results only
        	HashMap difRes = new HashMap();
        	for (int rno = 0; rno < around.size(); rno++) {
        		aTurn turn = (aTurn) around.get(rno);
        		difRes.put(turn.getResultString(), turn);
        	}
        	countOptions += difRes.size();
        	rix++;
        }
        return countOptions;
    }

    //walk back from the last round and keep one turn per round: the one
    //with the highest total win and the fewest holds that leads to the
    //turn selected for the following round

    private HashMap doOptimize(HashMap rounds) {   
        // Works in place, leaving one turn per round. It walks backwards so each choice is limited
        // by the choice already made for the round after it.
        if (rounds != null) {  
        //all options
        if (doTrace) {
        int rmax = ((Integer) rounds.get("rounds.max")).intValue();
        System.out.println("All options");
        for (int rno = 1; rno <= rmax; rno++) {
        	ArrayList around = (ArrayList) rounds.get(rno);
        	for (int ono = 0; ono < around.size(); ono++) {
        		aTurn turn = (aTurn) around.get(ono);
        		System.out.println(
        		String.format("%03d",rno)+"/"+
        		String.format("%02d",ono)+" turn "+
        		turn.getStartString() + " - " +
        		turn.getHoldString() + " - " +
        		turn.getResultString() + " = " +	
        		turn.roundwin + " " + turn.totalwin);
        	}
        }
        }
        int rix = ((Integer) rounds.get("rounds.max")).intValue();
        aTurn lastTurn = null;
        while (rounds.containsKey(rix)) {
        	ArrayList around = (ArrayList) rounds.get(rix);
            // tmax starts at 0, so a turn is dropped as below the maximum only when some remaining
            // total is positive.
            long tmax = 0;
        	for (int rno = around.size()-1; rno > -1; rno--) {
        		aTurn turn = (aTurn) around.get(rno);
        		
        		if (lastTurn != null) {
        		if (!turn.getResultString().equals(lastTurn.getStartString())) {
        			around.remove(rno);
        			continue;
        		}
        		if (lastTurn.hasHold() && turn.hasHold()) {
        			around.remove(rno);
        			continue;
        		}
        		//a hold in the following turn is not allowed after a win
        		if (lastTurn.hasHold() && turn.roundwin > 0) {
        			around.remove(rno);
        			continue;
        		}
        		}
        		
        		if (turn.totalwin > tmax) tmax = turn.totalwin;
        	}
        	//delete all not the max and find the one with fewest holds
        	int minHold = Integer.MAX_VALUE;
        	int minIx = -1; 
        	// Scans downwards and stops at the first turn with no holds. Among equal hold counts,
        	// the highest index is kept.
        	for (int rno = around.size()-1; minHold>0 && rno > -1; rno--) {
        		aTurn turn = (aTurn) around.get(rno);
                if (turn.totalwin < tmax) {
                	around.remove(rno);
                } else {
                	if (turn.noOfHolds() < minHold) { 
                		minHold = turn.noOfHolds();
                		minIx = rno;
                	}
                }
        	}
        	lastTurn = (aTurn) around.get(minIx);
        	//keep only the selected turn
        	if (around.size() > 1) {
        		around.clear();
        		around.add(lastTurn);
        	}
        	rix--;        	
        } 
        
        if (doTrace) {
        int rmax = ((Integer) rounds.get("rounds.max")).intValue();
        //print what we have
        System.out.println("Optimized turns");
        for (int rno = 1; rno <= rmax; rno++) {
        	ArrayList around = (ArrayList) rounds.get(rno);
        	//optimized
        	aTurn turn = (aTurn) around.get(0);
    		System.out.println(
    		String.format("%03d",rno)+" turn "+
    		turn.getStartString() + " - " +
    		turn.getHoldString() + " - " +
    		turn.getResultString() + " = " +	
    		turn.roundwin + " " + turn.totalwin);
    	}
        aTurn lt = null;
        int cntRows = 0;
        for (int rno = 1; rno < rmax; rno++) {
        	ArrayList around = (ArrayList) rounds.get(rno);
        	if (around.size() != 1) 
        	System.out.println("Error Size on round: " + rno + " size:" + around.size());
        	cntRows += around.size();
        	aTurn turn = (aTurn) around.get(0);
        	
        	if (lt != null) {
        	//is it a holded move and was last play also a hold 
        	if (lt.hasHold() && turn.hasHold()) 
        	System.out.println("Error two holds in a row, round:" + (rno-1) + " and " + rno);
            //if last turn was win then cannot hold on this turn
        	if (lt.roundwin > 0 && turn.hasHold())
        	System.out.println("Error hold after win, round:" + (rno-1) + " and " + rno);
        	}
        	lt = turn;	
        }   
        }   
        }
        return rounds;
    }  
}
