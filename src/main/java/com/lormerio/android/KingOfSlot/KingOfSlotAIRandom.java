/*
 * Drives a computer-controlled slot player: it generates each turn's reel stops from a seeded
 * random source, picks holds from a rule table, and animates the result on its own row of wheel
 * views. newGame must run before doTurn, because it seeds wheelRand, allocates the spin arrays and
 * logs the starting turn that every later turn is built from. doTurn appends turns to gameLog
 * until the requested one exists, passes each new turn to the server's setWin, posts the requested
 * turn to the handler and scrolls the reels. onScrollingFinished counts those scrolls down and
 * shows the win and score once the last reel stops. The hold rule table is built once from the
 * server's pay table and shared by all instances.
 */
package com.lormerio.android.KingOfSlot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lormerio.android.shared.GuiTools;
import com.lormerio.shared.math.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ImageWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class KingOfSlotAIRandom implements IGameClient, OnWheelScrollListener {
    IGameServer game = null;
    Handler gameHandler = null;
    long gameSeed = 0L;

    /**
     * Static, so every AI instance shares it; it is filled once in the constructor under a lock,
     * keys are symbol patterns with "*" as a wildcard position, and only the presence of a key is
     * ever checked, never its value.
     */
    private static final HashMap holdTable = new HashMap();

    /**
     * wheelRand is reseeded from the game seed in newGame, so the spin amounts for a given seed
     * repeat; randRand is seeded from the clock and only drives the random AI level and the hold
     * decisions.
     */
    private Random wheelRand=null;
    private Random randRand=null;

    private RelativeLayout gui =null;
    private WheelView wheelViews[] =null;
    private WheelView creditWheel=null;
    private WheelView turnWinWheel=null;
    private WheelView scoreWheel=null;
    private WheelView totalWinWheel=null;

    /**
     * Symbol values per reel as returned by the server: reels[r][n] is the symbol at position n of
     * reel r.
     */
    public int reels[][];

    /**
     * The turn being displayed; onScrollingFinished reads its win and score when the animation
     * ends.
     */
    private aTurn currentTurn=null;

    /**
     * turns2do is scratch space refilled every turn; savedSpinns accumulates the spin drawn for a
     * held reel so it is applied on that reel's next unheld turn.
     */
    private int turns2do[]=null;
    private int savedSpinns[]=null;

    /**
     * Number of reel wheels still scrolling for the current turn; set in doTurn and decremented by
     * onScrollingFinished.
     */
    private int noWheelsScrolling=0;

    private boolean doTrace=false;

    /**
     * Index equals turn number: entry 0 is the starting turn from newGame and each later entry is
     * derived from the one before it.
     */
    private ArrayList gameLog=new ArrayList();

    /**
     * Higher values make the AI try holds more often; see the randRand.nextInt(10) check in
     * doTurn.
     */
    private int aiLevel=0;

    public KingOfSlotAIRandom(IGameServer gameserver, Handler aGameHandler, String data) {
        game=gameserver;
        gameHandler=aGameHandler;
        reels=gameserver.getReels();

        randRand=new Random();
        randRand.setSeed(System.currentTimeMillis());

        aiLevel=-1;
        if (data!=null) {
            try {
                // try to extract int from name
                aiLevel=Integer.parseInt(data.substring(data.lastIndexOf(' ')+1));
            } catch (Throwable ex) {}
        }
        // A null data string, no trailing number, or a negative number all leave aiLevel below
        // zero, so a random level from randRand.nextInt(10) is used instead.
        if (aiLevel<0) {
            aiLevel = randRand.nextInt(10);
        }
        // Must run after aiLevel is set, because the label built in createGui shows getName, which
        // includes the level.
        createGui();

        // create holdtable for AI
        synchronized(holdTable) {
            // The empty check plus the lock keep later instances from rebuilding the shared table.
            if (holdTable.isEmpty()) {
                HashMap paytable=((KingOfSlot)game).payTable;
                Iterator it=paytable.keySet().iterator();
                while (it.hasNext()) {
                    String acomp=it.next().toString();
                    int sp=acomp.indexOf('|');
                    int ep=acomp.lastIndexOf('|');
                    // For key "A|B|C" this adds "A|B|*", "A|*|C" and "*|B|C"; for a key with one
                    // bar such as "X|Y" it adds "*|Y|*"; keys without a bar add nothing.
                    if (sp>-1 && ep>sp) {
                        String r1=acomp.substring(0,sp);
                        String r2=acomp.substring(sp+1,ep);
                        String r3=acomp.substring(ep+1);
                        holdTable.put(r1+"|"+r2+"|*","h");
                        holdTable.put(r1+"|*|"+r3,"h");
                        holdTable.put("*|"+r2+"|"+r3,"h");
                    } else if (sp>-1 && sp==ep) {
                        String r2=acomp.substring(sp+1);
                        holdTable.put("*|"+r2+"|*","h");
                    }
                }
            }
        }

    }

    /**
     * Fills each slot with (int)(arand*50)-350; if nextDouble yields values in [0,1), every entry
     * lies between -350 and -301, i.e. a backward spin of several reel lengths.
     */
    private void doTurnArray(int turnarr[]) {
        for (int i=0; i<turnarr.length;i++) {
            double arand =wheelRand.nextDouble();

            turnarr[i]=(int) (arand*50)-350;
        }
    }
    /**
     * Returns new positions without changing orgwheels: each unheld reel is moved by its turn
     * amount and wrapped by whole reel lengths, held reels keep their position.
     */
    private int[] doRoll(int[] orgwheels, int[] turns, boolean[] holds) {
        int rw[]=new int[orgwheels.length];
        for (int i=0;i<orgwheels.length;i++) {
            rw[i]=orgwheels[i];
            if (!holds[i]) {
                rw[i]+=turns[i];
                while (rw[i]>reels[i].length) rw[i]-=reels[i].length;
                while (rw[i]<0) rw[i]+=reels[i].length;
            }
        }
        return rw;
    }

    private void createGui() {
        Context context=game.getGameContext();
        final TableRow row=new TableRow(context);
        row.setId(GuiTools.getGuiId());

        // Wheel size follows screen height, e.g. 1300 pixels gives 100-pixel square reel images.
        int wheelWidth=KingOfSlotGui.metrics.heightPixels/13;
        int wheelHeight=wheelWidth;

        // Indices 0 to 2 are created explicitly and the loop below visits every entry, so reels
        // must hold exactly three reels.
        wheelViews=new WheelView[reels.length];

        wheelViews[0]=new WheelView(context);
        wheelViews[0].setId(GuiTools.getGuiId());
        wheelViews[0].setVisibleItems(1);
        ImageWheelAdapter wheel0 =new ImageWheelAdapter(context,wheelWidth,wheelHeight);
        wheelViews[0].setViewAdapter(wheel0);
        wheelViews[0].setCyclic(true);
        wheelViews[0].setEnabled(false);
        wheelViews[0].addScrollingListener(this);

        wheelViews[1]=new WheelView(context);
        wheelViews[1].setId(GuiTools.getGuiId());
        wheelViews[1].setVisibleItems(1);
        ImageWheelAdapter wheel1 =new ImageWheelAdapter(context,wheelWidth,wheelHeight);
        wheelViews[1].setViewAdapter(wheel1);
        wheelViews[1].setCyclic(true);
        wheelViews[1].setEnabled(false);
        wheelViews[1].addScrollingListener(this);

        wheelViews[2]=new WheelView(context);
        wheelViews[2].setId(GuiTools.getGuiId());
        wheelViews[2].setVisibleItems(1);
        ImageWheelAdapter wheel2 =new ImageWheelAdapter(context,wheelWidth,wheelHeight);
        wheelViews[2].setViewAdapter(wheel2);
        wheelViews[2].setCyclic(true);
        wheelViews[2].setEnabled(false);
        wheelViews[2].addScrollingListener(this);

        // Each reel's adapter gets one image per symbol in reel order, so a wheel item index
        // equals a position in reels[reel].
        for (int reel=0;reel<wheelViews.length;reel++) {
            ImageWheelAdapter reelAdapter=((ImageWheelAdapter)wheelViews[reel].getViewAdapter());
            reelAdapter.imagesClear(false);
            for (int n=0;n<reels[reel].length;n++) {
                reelAdapter.addImage(reels[reel][n]);
            }
        }
        wheelViews[0].setCurrentItem(0);
        wheelViews[1].setCurrentItem(0);
        wheelViews[2].setCurrentItem(0);
        row.addView(wheelViews[0],TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);
        row.addView(wheelViews[1],TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);
        row.addView(wheelViews[2],TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);
        // Numeric text is half the wheel height capped at 42, e.g. 100-pixel wheels give 42 and
        // 60-pixel wheels give 30.
        int h=Math.min((wheelHeight/2),42);
        // Credit, turn-win and score wheels are kept up to date but hidden; only the total-win
        // wheel is shown.
        creditWheel=new WheelView(context);
        creditWheel.setEnabled(false);
        creditWheel.setVisibleItems(1);
        NumericWheelAdapter nwa=new NumericWheelAdapter(context,0,100,"%03d");
        nwa.setTextSize(h);
        creditWheel.setViewAdapter(nwa);
        creditWheel.setCurrentItem(0, false);
        creditWheel.setVisibility(View.GONE);
        row.addView(creditWheel,TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);

        turnWinWheel=new WheelView(context);
        turnWinWheel.setEnabled(false);
        turnWinWheel.setVisibleItems(1);
        NumericWheelAdapter nwa1=new NumericWheelAdapter(context,0,200,"%03d");
        nwa1.setTextSize(h);
        turnWinWheel.setViewAdapter(nwa1);
        turnWinWheel.setCurrentItem(0, false);
        turnWinWheel.setVisibility(View.GONE);
        row.addView(turnWinWheel,TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);

        scoreWheel=new WheelView(context);
        scoreWheel.setId(GuiTools.getGuiId());
        scoreWheel.setEnabled(false);
        scoreWheel.setVisibleItems(1);
        scoreWheel.setVisibility(View.GONE);
        NumericWheelAdapter nwa2=new NumericWheelAdapter(context,0,9999,"%03d");
        nwa2.setTextSize(h);
        scoreWheel.setViewAdapter(nwa2);
        scoreWheel.setCurrentItem(0, false);
        row.addView(scoreWheel,TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);

        // The total-win wheel sits in its own layout so the player name label can be laid over it.
        totalWinWheel=new WheelView(context);
        totalWinWheel.setId(GuiTools.getGuiId());
        totalWinWheel.setEnabled(false);
        totalWinWheel.setVisibleItems(1);
        NumericWheelAdapter nwa3=new NumericWheelAdapter(context,0,99999,"%05d");
        nwa3.setTextSize(h);
        totalWinWheel.setViewAdapter(nwa3);
        totalWinWheel.setCurrentItem(0, false);
        RelativeLayout trl=new RelativeLayout(context);
        trl.setId(GuiTools.getGuiId());

        trl.addView(totalWinWheel,TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);

        row.addView(trl,TableRow.LayoutParams.WRAP_CONTENT,wheelHeight);

        gui =new RelativeLayout(context);
        gui.setId(GuiTools.getGuiId());
        RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL,totalWinWheel.getId());
        rlp.addRule(RelativeLayout.ALIGN_TOP);
        TextView tv=new TextView(context);
        tv.setTextColor(Color.BLACK);
        tv.setId(GuiTools.getGuiId());
        tv.setText(getName());
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(Math.min((wheelHeight/4),12));
        trl.addView(tv,rlp);

        gui.addView(row);
    }

    /**
     * Returns how far to scroll reel winwheel from its shown item to the turn's stop: 0 for a held
     * reel, otherwise target minus current item, e.g. target 5 and current 2 gives 3.
     */
    private int wheelTurns(aTurn at,int winwheel) {
        int c0;
        if (at.holds[winwheel]) {
            c0=0;
        } else {
            c0=at.rwheels[winwheel]-wheelViews[winwheel].getCurrentItem();
            // When the stop equals the shown item, an unheld reel still spins one full revolution
            // backwards, e.g. -20 on a 20-symbol reel, so it visibly moves and raises a finish
            // event.
            if (c0==0) c0=-1*reels[winwheel].length;
        }
        return c0;
    }

    public View getClientView() {
        return gui;
    }

    public void newGame(long gameSeed) {
        this.gameSeed=gameSeed;
        wheelRand=new Random();
        // Seeding here makes every spin amount in this game repeat for the same gameSeed.
        wheelRand.setSeed(gameSeed);
        turns2do=new int[reels.length];
        savedSpinns=new int[reels.length];
        gameLog=new ArrayList();
        wheelViews[0].setCurrentItem(0);
        wheelViews[1].setCurrentItem(0);
        wheelViews[2].setCurrentItem(0);
        totalWinWheel.setCurrentItem(0);
        turnWinWheel.setCurrentItem(0);
        scoreWheel.setCurrentItem(0);
        creditWheel.setCurrentItem(0);
        int currentWheels[]=new int[reels.length];
        for (int i=0;i<reels.length;i++) {
            currentWheels[i]=wheelViews[i].getCurrentItem();
        }

        // The starting turn marks all reels held and uses the reset positions as stops, so
        // wheelTurns yields 0 for it and the first real turn spins from position 0.
        currentTurn =new aTurn(currentWheels, aTurn.getHolds(true,true,true),currentWheels,0,0,-1);
        gameLog.add(currentTurn);

        // The handler is told the client exists and gets the starting turn.
        Message msg=gameHandler.obtainMessage(KingOfSlot.MSG_CLIENT_CREATED);
        msg.obj= currentTurn;
        gameHandler.sendMessage(msg);
    }

    public void doTurn(long turnno) {
        currentTurn=(aTurn) gameLog.get(gameLog.size()-1);

        // A log of size n holds turns 0 to n-1, so with only the starting turn logged and turnno
        // 3, three new turns are generated.
        while(gameLog.size()<=turnno) {
            int newWheels[]=new int[reels.length];
            boolean[] newHolds=aTurn.getHolds(false,false,false);

            // Holds are tried only after a turn with no hold and no win; with nextInt(10) giving 0
            // to 9, level 9 always tries and level 0 tries one time in ten.
            if (!currentTurn.hasHold() && currentTurn.roundwin==0 && randRand.nextInt(10)<=aiLevel) {

                int[] r=currentTurn.rwheels;
                String acomp1=reels[0][r[0]]+"|"+reels[1][r[1]]+"|*";
                String acomp2=reels[0][r[0]]+"|*|"+reels[2][r[2]];
                String acomp3="*|"+reels[1][r[1]]+"|"+reels[2][r[2]];
                String acomp4="*|"+reels[1][r[1]]+"|*";

                // Patterns are checked in fixed priority: reels 0 and 1, then 0 and 2, then 1 and
                // 2, then the middle reel alone.
                if (holdTable.containsKey(acomp1)) {
                    newHolds[0]=true;
                    newHolds[1]=true;
                } else if (holdTable.containsKey(acomp2)) {
                    newHolds[0]=true;
                    newHolds[2]=true;
                } else if (holdTable.containsKey(acomp3)) {
                    newHolds[1]=true;
                    newHolds[2]=true;
                } else if (holdTable.containsKey(acomp4)) {
                    newHolds[1]=true;
                }

            }

            // Spin values are drawn every turn whether or not reels are held, so wheelRand
            // advances the same amount per turn.
            doTurnArray(turns2do);
            for (int i=0;i<reels.length;i++) {
                savedSpinns[i]+=turns2do[i];
                if (!newHolds[i]) {
                    // The remainder is in (-length, 0], so after adding the old stop one
                    // correction suffices: length 20, spin -315, old stop 3 gives -15+3=-12, then
                    // 8.
                    newWheels[i]=savedSpinns[i] % reels[i].length + currentTurn.rwheels[i];
                    if (newWheels[i]<0) newWheels[i]+=reels[i].length;
                    savedSpinns[i]=0;
                } else {
                    newWheels[i]=currentTurn.rwheels[i];
                }
            }

            // The new turn copies the previous one before its holds and stops are replaced and
            // setWin is applied to it.
            aTurn at =new aTurn(currentTurn);
            at.holds=newHolds;
            at.rwheels=newWheels;
            game.setWin(at);
            gameLog.add(at);
            currentTurn=at;
        }
        // For an already logged turnno nothing is generated and the logged turn is shown again.
        currentTurn=(aTurn) gameLog.get((int) turnno);
        // The handler gets the turn right away; the win wheels are only updated once the scroll
        // animation ends.
        Message msg=gameHandler.obtainMessage(KingOfSlot.MSG_CLIENT_TURN_DONE);
        msg.obj= currentTurn;
        gameHandler.sendMessage(msg);
        int c0=wheelTurns(currentTurn,0);
        int c1=wheelTurns(currentTurn,1);
        int c2=wheelTurns(currentTurn,2);

        if (doTrace) {
            System.out.print("statusview: "+turnno);

            System.out.print(" w0:"+wheelViews[0].getCurrentItem()+" - "+ currentTurn.rwheels[0]+" - "+c0);
            System.out.print(" w1:"+wheelViews[1].getCurrentItem()+" - "+ currentTurn.rwheels[1]+" - "+c1);
            System.out.print(" w2:"+wheelViews[2].getCurrentItem()+" - "+ currentTurn.rwheels[2]+" - "+c2);
            System.out.println("");
        }

        // reset count
        noWheelsScrolling=0;
        // Only wheels that actually scroll are counted, matching the number of finish events
        // onScrollingFinished will receive.
        if (c0!=0) {
            noWheelsScrolling++;
            wheelViews[0].scroll(c0,2000);
        }
        if (c1!=0) {
            noWheelsScrolling++;
            wheelViews[1].scroll(c1,2000);
        }
        if (c2!=0) {
            noWheelsScrolling++;
            wheelViews[2].scroll(c2,2000);
        }

        // set credit to new value
        int newcred= creditWheel.getCurrentItem()-1;
        // One credit is taken per turn shown.
        creditWheel.setCurrentItem(newcred,false);
    }

    /* (non-Javadoc)
     * @see kankan.wheel.widget.OnWheelScrollListener#onScrollingStarted(kankan.wheel.widget.WheelView)
     */
    @Override
    public void onScrollingStarted(WheelView wheel) {
    }

    /* (non-Javadoc)
     * @see kankan.wheel.widget.OnWheelScrollListener#onScrollingFinished(kankan.wheel.widget.WheelView)
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Registered only on the three reel wheels; the win, score and total displays are set once
        // the last counted reel stops.
        noWheelsScrolling--;
        if (noWheelsScrolling==0) {
            turnWinWheel.setCurrentItem((int)currentTurn.roundwin,false);
            scoreWheel.setCurrentItem((int)currentTurn.score,false);
            totalWinWheel.setCurrentItem((int)currentTurn.totalwin, false);
        }
    }

    /* (non-Javadoc)
     * @see com.lormerio.android.KingOfSlot.IGameClient#getName()
     */
    @Override
    public String getName() {
        // The level is the same number that can be given as the last word of the constructor's
        // data string.
        return "AI-"+aiLevel;
    }

}
