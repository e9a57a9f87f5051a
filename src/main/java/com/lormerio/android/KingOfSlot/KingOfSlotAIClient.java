/*
 * Plays the slot automatically from the game seed. It simulates 100 rounds of reel offsets ahead
 * of time, branching over which reels to hold in each round, then prunes the branches backwards to
 * one chain of turns with the highest total win. doTurn replays that chain by scrolling the wheel
 * views and deducting a credit, and the scroll listener shows the round and total win once all
 * wheels stop. newGame sets the seed and discards the plan, which the next doTurn rebuilds.
 */
package com.lormerio.android.KingOfSlot;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.lormerio.android.shared.GuiTools;
import com.lormerio.shared.math.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;
import kankan.wheel.widget.adapters.ImageWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class KingOfSlotAIClient implements IGameClient, OnWheelScrollListener {
	
	IGameServer game = null;
	long gameSeed = 0;
	private Random rand = null;
	/**
	 * Plan built by getAllPossibleTurns and doOptimize: maps each Integer round number to a list
	 * of aTurn, plus "rounds.max". It is null until the first doTurn after construction or
	 * newGame.
	 */
	private HashMap statusMap = null;
	private TableLayout gui = null;
	private WheelView[] wheelViews = null;
	private WheelView creditWheel = null;
	private WheelView turnWinWheel = null;
	private WheelView totalWinWheel = null;
	private aTurn currentTurn = null;
	/**
	 * Count of wheels currently moving; the wins are shown only when it drops back to zero.
	 */
	private int noWheelsScrolling = 0;
	private boolean doTrace = false;

	/**
	 * Same array object as the server's reels, one symbol-id array per reel; its length sets how
	 * many reel wheels are built.
	 */
	public int[][] reels;
	
	
	public KingOfSlotAIClient(IGameServer gameserver) {
		super();
		game=gameserver;
		// The cast means the server must be a KingOfSlot instance.
		reels=((KingOfSlot)gameserver).reels;
		createGui();
	}

	private void createGui() {
		Context context=game.getGameContext();
		// Every wheel is one thirteenth of the screen height.
		int wheelHeight=KingOfSlotGui.metrics.heightPixels/13;
		TableRow row=new TableRow(context);
		row.setId(GuiTools.getGuiId());
		wheelViews=new WheelView[reels.length];
		for (int reel=0;reel<reels.length;reel++) {
			ImageWheelAdapter reelAdapter=new ImageWheelAdapter(context,wheelHeight,wheelHeight);
			for (int n=0;n<reels[reel].length;n++) {
				reelAdapter.addImage(reels[reel][n]);
			}
			wheelViews[reel]=createWheel(context,row,reelAdapter,wheelHeight);
			wheelViews[reel].setCyclic(true);
			wheelViews[reel].addScrollingListener(this);
		}
		// Score wheels follow the reels in the same row, with ranges 0-100, 0-200 and 0-99999.
		creditWheel=createWheel(context,row,new NumericWheelAdapter(context,0,100,"%03d"),wheelHeight);
		turnWinWheel=createWheel(context,row,new NumericWheelAdapter(context,0,200,"%03d"),wheelHeight);
		totalWinWheel=createWheel(context,row,new NumericWheelAdapter(context,0,99999,"%05d"),wheelHeight);
		gui=new TableLayout(context);
		gui.setId(GuiTools.getGuiId());
		gui.addView(row);
	}

	private static WheelView createWheel(Context context, TableRow row, AbstractWheelAdapter adapter, int height) {
		WheelView wheel=new WheelView(context);
		wheel.setId(GuiTools.getGuiId());
		// Disabled so only code scrolls it; one visible item shows a single symbol or number.
		wheel.setEnabled(false);
		wheel.setVisibleItems(1);
		wheel.setViewAdapter(adapter);
		row.addView(wheel,TableRow.LayoutParams.WRAP_CONTENT,height);
		return wheel;
	}

	/**
	 * Not holding is always offered. Holding one or two of the three reels is offered only after a
	 * round that neither won nor held anything, so a hold never follows a win or another hold.
	 */
	private static ArrayList getCombinations(boolean[] holds, boolean didWin) {
		ArrayList res = new ArrayList();
		res.add(aTurn.getHolds(false, false, false));
		if (!didWin && !aTurn.hasHold(holds))
		{
			res.add(aTurn.getHolds(true, false, false));
			res.add(aTurn.getHolds(false, true, false));
			res.add(aTurn.getHolds(false, false, true));
			res.add(aTurn.getHolds(true, true, false));
			res.add(aTurn.getHolds(true, false, true));
			res.add(aTurn.getHolds(false, true, true));
		}
		return res;
	}

	
	/**
	 * Fills ta with one backward offset per reel. nextDouble lies in [0,1), so (int)(50*x) is
	 * 0..49 and each offset is -350..-301; for example, x=0.5 gives 25-350=-325.
	 */
	public void roll(int[] ta,Random rand)
	{
		for (int i=0;i<ta.length;i++)
		{
			double arand=rand.nextDouble();
			ta[i]=(int)(50*arand)-350;
			if (ta[i]==0) ta[i]=reels[i].length*5*-1;
		}
	}
	
	/**
	 * Applies the offsets c to positions w except on held reels, then wraps by the reel length.
	 * For example, with length 20, w=3 and c=-325, the sum is -322, and adding 17*20 gives 18.
	 */
	private int[] doRoll(int[] w,int[] c,boolean[] holds)
	{
		int[] rw=new int[w.length];
		for (int i=0;i<w.length;i++)
		{
			rw[i]=w[i];
			if (!holds[i])
			{
				rw[i]+=c[i];
				while (rw[i]>reels[i].length)
				{
					rw[i]-=reels[i].length;
				}
				while (rw[i]<0) 
				{
					rw[i]+=reels[i].length;
				}
			}
		}
		return rw;
	}
	
	/**
	 * Seeding with gameSeed makes the roll sequence, and so the whole plan, repeat for the same
	 * seed. Each round uses one roll for all of its branches, so the holds only decide which reels
	 * take that roll.
	 */
	private HashMap getAllPossibleTurns(int rounds2simulate) {
		rand = new Random();
		rand.setSeed(gameSeed);
		int[] turns2do=new int[reels.length];
		int[] currentWheels=new int[reels.length];
		for (int i=0;i<reels.length;i++) currentWheels[i]=0;
		
		HashMap rounds = new HashMap();
		ArrayList rdata=new ArrayList();
		// Round 0 is a single all-held turn at position 0 with no wins, the root of every chain.
		aTurn at = new aTurn(currentWheels,aTurn.getHolds(true, true, true),currentWheels,0,0,-1);
		rdata.add(at);
		rounds.put(0,rdata);
		for (int r = 1; r <= rounds2simulate; r++) {
			ArrayList rdata1=new ArrayList();
			rounds.put("rounds.max",r);
			rounds.put(r,rdata1);
			ArrayList wo = (ArrayList) rounds.get(r-1);
			
			//Convert all possible states to different results.
			HashMap difRes = new HashMap();
			for (int wono = 0; wono < wo.size(); wono++) {
				at = (aTurn) wo.get(wono);
				String key = at.getResultString();
				// Branches with the same result string are merged, keeping the larger totalwin,
				// which bounds the branch count per round.
				if (difRes.containsKey(key)) {
					aTurn tat = (aTurn) difRes.get(key);
					if (tat.totalwin<at.totalwin)
					{
						difRes.put(key,at); //we keep the highest score from each option
					}
				} else {
					difRes.put(key,at);
				}
			}
			
			//do a new roll from the rand set
			roll(turns2do,rand);
			
			Iterator it = difRes.keySet().iterator();
			while (it.hasNext()) {
				Object akey = it.next();
				at = (aTurn) difRes.get(akey);
				
				//find hold combinations
				long totalwin = at.totalwin;
				// A win in the parent round limits the child to no holds.
				ArrayList comps = getCombinations(at.holds,at.roundwin>0);

				for (int c=0;c<comps.size();c++)
				{
					boolean[] aHold=(boolean[]) comps.get(c);
					// Positions are derived from currentWheels, the unheld path, so a held reel
					// keeps that path's value.
					int[] trw = doRoll(currentWheels,turns2do,aHold);
					int win=game.getWin(trw);
					// The child records the parent's rwheels with its own holds and wheels, and
					// adds its round win to the parent's total.
					aTurn nat=new aTurn(at.rwheels,aHold,trw,win,win+totalwin,-1);
					rdata1.add(nat);
				}
			}			
			
			// Advances the unheld path by this round's roll for the next round.
			currentWheels=doRoll(currentWheels,turns2do,aTurn.getHolds(false, false, false));
		}
		
		return rounds;
	}

	/**
	 * Sums the number of distinct result strings in each round, from round 1 up to the first
	 * missing key.
	 */
	private long countCombinations(HashMap rounds) {
		long countOptions = 0;
		for (int rix = 1; rounds != null && rounds.containsKey(rix); rix++) {
			ArrayList around = (ArrayList) rounds.get(rix);
			HashMap difRes = new HashMap();
			for (int rno = 0; rno < around.size(); rno++) {
				aTurn at = (aTurn) around.get(rno);
				difRes.put(at.getResultString(), at);
			}
			countOptions += difRes.size();
		}
		return countOptions;
	}
	
	
	/**
	 * Walks rounds from rounds.max back to 0, reducing each list to one turn so the lists form a
	 * single chain ending in the highest final total.
	 */
	private HashMap doOptimize(HashMap rounds)
	{
		if (rounds != null) {
			if (doTrace)
			{
				int rmax = ((Integer)rounds.get("rounds.max")).intValue();
				System.out.println("All options");
				for (int rno=1;rno<=rmax;rno++)
				{
					ArrayList around = (ArrayList) rounds.get(rno);
					for (int ono=0;ono<around.size();ono++)
					{
						aTurn turn=(aTurn) around.get(ono);
						System.out.println(String.format("%03d",rno)+"/"+ String.format("%02d",ono) +" turn "+turn.getStartString() +" - "+turn.getHoldString() +" - "+turn.getResultString() +" = "+turn.roundwin+" "+turn.totalwin);
					}
				}
			}
			/** now, throw away all rounds that end up with less win than max **/
			aTurn lastTurn=null;
			// The loop stops after round 0 because key -1 is absent; lastTurn is the turn kept for
			// the later round.
			for (int rix = ((Integer)rounds.get("rounds.max")).intValue(); rounds.containsKey(rix); rix--) {
				ArrayList around = (ArrayList) rounds.get(rix);
				// find max win
				long tmax = 0;
				for (int i = around.size() - 1; i > -1; i--) {
					aTurn at = (aTurn) around.get(i);
					// A turn survives only if its result is where the kept later turn starts, and
					// only if the later turn does not hold after this one held or won.
					if (lastTurn!=null)
					{
						//we must have correct sequence
						if (!at.getResultString().equals(lastTurn.getStartString()))
						{
							around.remove(i);
							continue;
						}
						if (lastTurn.hasHold() && at.hasHold())
						{
							around.remove(i);
							continue;
						}
						if (lastTurn.hasHold() && at.roundwin>0)
						{
							around.remove(i);
							continue;
						}
					}
					if (at.totalwin > tmax) {
						tmax = at.totalwin;
					}
				}
				// remove all less, but find the option with lowest number of holds
				int minHold = Integer.MAX_VALUE;
				int minIx = -1;

				// Among the turns at tmax, picks the one with the fewest holds and stops early at
				// zero holds. Removing an index below minIx shifts minIx down by one. For example,
				// totals [5,7,7] with holds [0,1,0] give tmax 7; index 2 has no holds, so the scan
				// stops there and index 2 is kept.
				for (int i = around.size() - 1; minHold > 0 && i > -1; i--) {
					aTurn at = (aTurn) around.get(i);
					if (at.totalwin < tmax) {
						around.remove(i);
						if (minIx > i) minIx--;
					} else {
						if (at.noOfHolds() < minHold) {
							minHold = at.noOfHolds();
							minIx = i;
						}
					}
				}
				lastTurn=(aTurn) around.get(minIx);
				// Leftover entries, including any skipped by the early stop, are dropped.
				if (around.size(  )>1)
				{
					around.clear();
					around.add(lastTurn);
				}
			}
			
			// Trace check that each round kept one turn and that the chain never holds twice in a
			// row or holds after a win.
			if (doTrace)
			{
				int rmax = ((Integer)rounds.get("rounds.max")).intValue();
				System.out.println("Optimized turns");
				for (int rno=1;rno<=rmax;rno++)
				{
					ArrayList around = (ArrayList) rounds.get(rno);
					aTurn turn=(aTurn) around.get(0);
					System.out.println(String.format("%03d",rno) +" turn "+turn.getStartString() +" - "+turn.getHoldString() +" - "+turn.getResultString() +" = "+turn.roundwin+" "+turn.totalwin);
				}
				aTurn lt=null;
				int cntRows=0;
				for (int rno=1;rno<rmax;rno++)
				{
					ArrayList around = (ArrayList) rounds.get(rno);
					if (around.size()!=1) System.out.println("Error Size on round: "+rno+" size:"+around.size());
					cntRows+=around.size();
					aTurn turn=(aTurn) around.get(0);
					if (lt!=null)
					{
						if (lt.hasHold() && turn.hasHold()) System.out.println("Error two holds in a row, round:"+(rno-1) +" and "+rno);
						if (lt.roundwin>0 && turn.hasHold()) System.out.println("Error hold after win, round:"+(rno-1) +" and "+rno);
					}
					lt=turn; 
				}
			}
		}
		return rounds;
	}

	/**
	 * A zero distance on an unheld wheel becomes one full backward turn so the wheel still spins;
	 * for example, target 4, current 4 and length 20 give -20.
	 */
	private int wheelTurns(aTurn turn, int reelNo)
	{
		int turns;
		if (turn.holds[reelNo]) 
			turns=0;
		else
		{
			turns=turn.rwheels[reelNo]-wheelViews[reelNo].getCurrentItem();
			if (turns==0) turns=reels[reelNo].length*-1;
		}
		return turns;
	}
	
	
	@Override
	public View getClientView() {
		return gui;
	}

	@Override
	public void doTurn(long turnno) {
		
		// The 100-round plan is built on the first turn after newGame, so turnno must lie in
		// 1..100.
		if (statusMap == null) {
			statusMap = getAllPossibleTurns(100);
			statusMap = doOptimize(statusMap);
		}
		
		// The cast to int makes the key box to Integer, matching the keys stored in the plan.
		ArrayList al = (ArrayList) statusMap.get((int)turnno);
		currentTurn=(aTurn) al.get(0);
		
		int c0=wheelTurns(currentTurn,0);
		int c1=wheelTurns(currentTurn,1);
		int c2=wheelTurns(currentTurn,2);
		if (doTrace)
			{
			System.out.print("statusview: "+turnno);
			System.out.print(" w0:"+wheelViews[0].getCurrentItem()+" - "+ currentTurn.rwheels[0]+" - "+c0);
			System.out.print(" w1:"+wheelViews[1].getCurrentItem()+" - "+ currentTurn.rwheels[1]+" - "+c1);
			System.out.print(" w2:"+wheelViews[2].getCurrentItem()+" - "+ currentTurn.rwheels[2]+" - "+c2);
			System.out.println("");
			}
		
		// Exactly three wheels are driven, each over 1900 ms; the wins appear in
		// onScrollingFinished.
		wheelViews[0].scroll(c0,1900);
		wheelViews[1].scroll(c1,1900);
		wheelViews[2].scroll(c2,1900);

		//Deduct one credit
		int newcred=creditWheel.getCurrentItem()-1;
		creditWheel.setCurrentItem(newcred,false);
		
	}

	@Override
	public void newGame(long seed) {
		gameSeed = seed;
		// Dropping the plan makes the next doTurn rebuild it from the new seed.
		statusMap = null;
		wheelViews[0].setCurrentItem(0);
		wheelViews[1].setCurrentItem(0);
		wheelViews[2].setCurrentItem(0);
		totalWinWheel.setCurrentItem(0);
		turnWinWheel.setCurrentItem(0);
		creditWheel.setCurrentItem(0);
	}


	/**
	 * Same lookup as doTurn; the plan must already exist.
	 */
	public aTurn getTurn(long turnno) {
		// rounds are keyed by Integer
		aTurn turn=(aTurn)((ArrayList)statusMap.get((int)turnno)).get(0);
		return turn;
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
		noWheelsScrolling++;
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		noWheelsScrolling--;
		// The planned round and total wins are shown only when the last moving wheel stops.
		if (noWheelsScrolling==0)
		{
			turnWinWheel.setCurrentItem((int) currentTurn.roundwin, false);
			totalWinWheel.setCurrentItem((int) currentTurn.totalwin, false);
		}
	}
	
	
	@Override
	public String getName() {
		return "KintOfSlot";
	}

}
