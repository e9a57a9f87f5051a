/*
 * Runs a three-reel slot machine inside one activity. It builds the reel strips and pay table,
 * spins the wheel widgets by seeded random offsets, and scores a turn once every spinning wheel
 * has stopped. A turn flows from turnBegin through the per-wheel scroll callbacks, which count
 * noWheelsRunning down to zero, into turnEnded; turnEnded writes the win into the current aTurn
 * and hands it to the game data object gd and to gui. Manual games reseed with the stored game id
 * and replay the saved number of turns to rebuild wheel positions, and they run opponent clients
 * on their own threads. Weekly games show a challenge table read from gd's properties, and
 * isGameOver later reads that table back from the views.
 */
package com.lormerio.android.KingOfSlot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lormerio.android.KingOfSlot.activities.KingOfSlotNewGame;
import com.lormerio.android.KingOfSlot.activities.KingOfSlotStats;
import com.lormerio.android.shared.DataTools;
import com.lormerio.android.shared.GuiTools;
import com.lormerio.shared.math.Random;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ImageWheelAdapter;

public class KingOfSlot extends Activity implements IGameServer, OnWheelScrollListener, OnWheelChangedListener, CompoundButton.OnCheckedChangeListener,
		View.OnClickListener, View.OnLongClickListener, OnWheelClickedListener {

	/**
	 * Codes for messages posted to gameHandler; its switch acts only on MSG_GAME_STATS and
	 * MSG_USER_STATUS.
	 */
	public static final int MSG_CLIENT_CREATED = 1;
	public static final int MSG_CLIENT_TURN_DONE = 2;
	public static final int MSG_GAME_STATS = 3;
	public static final int MSG_USER_STATUS = 4;
	
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; they must stay
	 * distinct for the switch to tell the items apart.
	 */
	private static final int _MENU_NEW_GAME = Menu.FIRST;
	private static final int _MENU_SETTINGS = Menu.FIRST+1;
	private static final int _MENU_QUIT = Menu.FIRST+4;
	private static final int _MENU_SHOW_PAYLIST = Menu.FIRST+5;
	private static final int _MENU_SHOW_STATS = Menu.FIRST+6;

        public static final String adid="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	/**
	 * Read by the constructor and the loops to size the per-reel arrays, but getWin(int[]),
	 * onChanged and onItemClicked address reels and wheels 0 to 2 directly, so the game assumes
	 * three reels.
	 */
	public static int noOfReels = 3;
	/**
	 * Each started turn is appended here by turnBegin.
	 */
	private ArrayList<aTurn> gameLog = new ArrayList<aTurn>();
	private aTurn currentTurn = null;
	/**
	 * Count of wheels still scrolling in the current turn: turnBegin adds one per unheld wheel and
	 * onScrollingFinished subtracts one. Reaching zero ends the turn, and turnBegin does nothing
	 * while it is above zero.
	 */
	private int noWheelsRunning = 0;
	/**
	 * Symbol groups of drawable ids, filled by initGame. A group's index is the symbol number used
	 * in weekly challenge lines, and element 0 is the icon drawn for it.
	 */
	public ArrayList<ArrayList> symbols = new ArrayList<ArrayList>();
	/**
	 * Per-reel scroll distances from doTurnArray, each in the range -350 to -301.
	 */
	private int[] turns2do;
	/**
	 * Pending scroll per reel. A held reel keeps adding each turn's roll, so when it is released
	 * it moves by the sum. For example, rolls of -320 and then -340 while held give a scroll of
	 * -660.
	 */
	private int[] savedSpinns = new int[noOfReels];
	/**
	 * Toggled by a long press on pull. While true, the end of a turn starts the next one for as
	 * long as credit is above zero.
	 */
	private boolean autoRun = false;
	/**
	 * Every spin draw comes from this generator. setGameGuiData reseeds it with the game id and
	 * replays turns, which rebuilds the positions only if equal seeds yield equal sequences.
	 */
	private Random myRandom = new Random();
	private Vibrator mVibrator = null;
	private SoundPool mSoundPool = null ;
	/**
	 * Maps a raw resource id to the sample id returned by SoundPool.load, so playSound can take
	 * resource ids.
	 */
	private HashMap mSoundPoolMap = new HashMap();
	/**
	 * Stream id of a looped sound, or -1 for none; playStop returns -1 so that assigning its
	 * result resets this.
	 */
	private int runningSound = -1;
	/**
	 * Stream volume read at create time and again at each turn start, then passed as left and
	 * right volume to SoundPool.play.
	 */
	private float actualVolume = -1;
	private AudioManager mAudioManager = null;
	/**
	 * reels[r][p] is the drawable id at position p of reel r. initGame adds each strip to its
	 * wheel adapter in the same order, so a wheel's item index equals the strip position.
	 */
	public int[][] reels;
	/**
	 * Keys are drawable ids joined by "|", except the single-cherry key, which is an Integer.
	 * Values are Integer payouts. getWin tries a three-symbol key, then a two-symbol key, then a
	 * one-symbol key.
	 */
	public HashMap payTable = new HashMap();
	/**
	 * Runs the simulation and the opponent turns off the main thread.
	 */
	private Executor executor = new ThreadPerTaskExecutor();
	private KingOfSlotGameData gd = null;
	public KingOfSlotGui gui = null;
	/**
	 * versionCode of the installed package; it stays -1 if the lookup in onCreate throws.
	 */
	public static int appVersion = -1;
	
	/**
	 * Set true once newGame or setGameGuiData completes, and false on pause and destroy. playSound
	 * and playLoopedSound make no sound while it is false.
	 */
	private boolean gameReady = false;
	
	/**
	 * Non-null only on API 11 and later. onCreateOptionsMenu uses this to decide whether it may
	 * call setShowAsAction.
	 */
	private ActionBar ab = null;
	
	/**
	 * Opponent clients of a manual game. Rebuilt by setGameGuiData and emptied in onStart and
	 * newGame, so returning to the activity does not add them twice.
	 */
	private ArrayList<IGameClient> gameClients = new ArrayList<IGameClient>();	
	
	/**
	 * Sizes turns2do and reels from noOfReels as it is at construction time, with 20 positions per
	 * reel.
	 */
	public KingOfSlot() {
		super();
		turns2do = new int[KingOfSlot.noOfReels];
		reels = new int[KingOfSlot.noOfReels][20];
		payTable = new HashMap();
	}
	
	/**
	 * Starts a new normal-priority thread for each task, with no pooling and no queue, so tasks
	 * can run at the same time.
	 */
	class ThreadPerTaskExecutor implements Executor {
	    public void execute(Runnable r) {
	        Thread t = new Thread(r);
	        t.setPriority(Thread.NORM_PRIORITY);
	        t.start();
	    }
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so handleMessage may update gui.
	 */
	private final Handler gameHandler = 
	        new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	                switch (msg.what) {
		                // arg1 and arg2 hold the lowest and highest win; setWin uses them to scale
		                // the score.
		                case MSG_GAME_STATS :
		                	gd.statsMinWin = msg.arg1;
		                	gd.statsMaxWin = msg.arg2;
		                    gui.updateStats(gd);
		                    break;
		                case MSG_USER_STATUS :
		                	Toast.makeText(KingOfSlot.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
		                	// An arg1 of 403 makes gd reset its server user password, and it
		                	// receives the handler for that work.
		                	if (msg.arg1 == 403) {
		                		gd.resetServerUserPassword(this);
		                	}
		                	break;
	            }
	        }
	};	
	
	@Override
        public void onCreate(Bundle icicle) {
		// Window features must be requested before any content is set. Below API 11 the title bar
		// is hidden; otherwise the action bar is used with its title and home icon hidden.
		if (Build.VERSION.SDK_INT < 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			ab = getActionBar();
	        ab.setDisplayShowTitleEnabled(false);
	        ab.setDisplayShowHomeEnabled(false);
		}
		super.onCreate(icicle);
	    // Any failure here is swallowed, and appVersion keeps its earlier value.
	    try {
		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		appVersion = pInfo.versionCode;
	    } catch (Throwable e) {
	    }
		// gd and gui must exist before initGame, which fills the adapters of gui.wheels.
		gd = KingOfSlotGameData.getGameData(this);
		gui = new KingOfSlotGui(this);

		for (int i=0; i<KingOfSlot.noOfReels;i++) {
			savedSpinns[i] = 0;
			turns2do[i] = 0;
		} 

		mVibrator = (Vibrator) getSystemService(KingOfSlot.VIBRATOR_SERVICE);

		// Lets the volume keys adjust the music stream, the same stream SoundPool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    	// Allows up to four sounds to play at once.
    	mSoundPool = new SoundPool(4,AudioManager.STREAM_MUSIC,0);

    	// Each load returns a sample id; it is keyed by the resource id that callers pass to
    	// playSound.
    	mSoundPoolMap.put(R.raw.payout, mSoundPool.load(this, R.raw.payout, 1));
    	mSoundPoolMap.put(R.raw.click, mSoundPool.load(this, R.raw.click, 1));
    	mSoundPoolMap.put(R.raw.pull, mSoundPool.load(this, R.raw.pull, 1));
    	mSoundPoolMap.put(R.raw.hold, mSoundPool.load(this, R.raw.hold, 1));
		actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		setContentView(gui.mainLayout);
		initGame();
	}

	/**
	 * Clears opponent views and clients before setGameGuiData rebuilds them from gd, so restarts
	 * do not stack duplicates.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		gui.clientViews.removeAllViews();
		gameClients.clear();
		setGameGuiData();
	}
	
	/**
	 * gd reloads its settings. Changed or unverified user data is sent to the server, with replies
	 * posted to gameHandler. A pending new-game request resets the game and then rebuilds the GUI.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this);
		gd.updateInstanceVariables();
		if ((gd.userDataChanged) || (!gd.userIsVerified)) {
			gd.updateServerUserData(gameHandler);
		}
		// newGame clears _ctrl_startNewGame, so this branch runs once per request.
		if (gd._ctrl_startNewGame) {
			newGame();
			setGameGuiData();
		}
	}

	@Override
	protected void onPause() {
		// Stopping autoRun keeps onScrollingFinished from starting further turns, and clearing
		// gameReady silences sounds until the game is set up again.
		autoRun = false;
		gameReady = false;
		gui.pull.setText(R.string.pull);
		gd.save();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Release ends all sound playback; gameReady false keeps playSound from using the pool
		// afterwards.
		gui.destroy();
		mSoundPool.release();
		gameReady = false;
		autoRun = false;
		super.onDestroy();
	}
	
	/**
	 * Only shows a toast. Android calls this only for configuration changes that the manifest
	 * declares the activity handles itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Swaps each index with a random index anywhere in the array. It draws from myRandom, so it
	 * advances the seeded sequence.
	 */
	private void shuffle(int[] aReel) {
		int random_position;
		int temp;
	 
		for (int i=0; i<aReel.length; i++) {
			random_position = myRandom.nextInt(aReel.length);
	 
			temp = aReel[i];
			aReel[i] = aReel[random_position];
			aReel[random_position] = temp;
		}
	}
	
	/**
	 * Fills cnt slots starting at from with aid; from + cnt must not exceed the array length.
	 */
	private void setReelIds(int[] aReel, int from, int cnt, int aid) {
		for (int i=0; i<cnt; i++) {
			aReel[from + i] = aid;
		}		
	}
	
	/**
	 * Builds the table only when it is null or empty, so repeat calls keep the existing entries.
	 */
	private void setPayTable() {
		
		if ((payTable == null) || (payTable.isEmpty())) {
		 // keys are the drawable resource ids of the reels joined by "|"
		 payTable = new HashMap();
		 // Top prize. The strips hold exactly one seven on reel 0, one seven_orange on reel 1 and
		 // one seven_bar on reel 2, so one of 20 × 20 × 20 = 8000 stops pays 200.
		 payTable.put(R.drawable.seven + "|" + R.drawable.seven_orange + "|" + R.drawable.seven_bar, 200);

		 payTable.put(R.drawable.bar + "|" + R.drawable.bar + "|" + R.drawable.seven_bar, 100);
		 payTable.put(R.drawable.bell_bar + "|" + R.drawable.bar + "|" + R.drawable.seven_bar, 100);
		 payTable.put(R.drawable.bar + "|" + R.drawable.plum_bar + "|" + R.drawable.seven_bar, 100);
		 payTable.put(R.drawable.bell_bar + "|" + R.drawable.plum_bar + "|" + R.drawable.seven_bar, 100);

		 payTable.put(R.drawable.melon + "|" + R.drawable.melon + "|" + R.drawable.melon_orange, 100);
		 payTable.put(R.drawable.melon + "|" + R.drawable.melon + "|" + R.drawable.seven_bar, 100);
		 payTable.put(R.drawable.melon + "|" + R.drawable.melon_orange + "|" + R.drawable.melon_orange, 100);
		 payTable.put(R.drawable.melon + "|" + R.drawable.melon_orange + "|" + R.drawable.seven_bar, 100);

		 payTable.put(R.drawable.bell_bar + "|" + R.drawable.bell + "|" + R.drawable.bell, 18);
		 payTable.put(R.drawable.bell_bar + "|" + R.drawable.bell + "|" + R.drawable.seven_bar, 18);

		 payTable.put(R.drawable.plum + "|" + R.drawable.plum + "|" + R.drawable.plum, 14);
		 payTable.put(R.drawable.plum + "|" + R.drawable.plum + "|" + R.drawable.seven_bar, 14);
		 payTable.put(R.drawable.plum + "|" + R.drawable.plum_bar + "|" + R.drawable.plum, 14);
		 payTable.put(R.drawable.plum + "|" + R.drawable.plum_bar + "|" + R.drawable.seven_bar, 14);

		 payTable.put(R.drawable.orange + "|" + R.drawable.orange + "|" + R.drawable.orange, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.orange + "|" + R.drawable.melon_orange, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.orange + "|" + R.drawable.seven_bar, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.seven_orange + "|" + R.drawable.orange, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.seven_orange + "|" + R.drawable.melon_orange, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.seven_orange + "|" + R.drawable.seven_bar, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.melon_orange + "|" + R.drawable.orange, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.melon_orange + "|" + R.drawable.melon_orange, 10);
		 payTable.put(R.drawable.orange + "|" + R.drawable.melon_orange + "|" + R.drawable.seven_bar, 10);

		 // Matched only when no three-symbol key fits; getWin builds this key from the first two
		 // reels alone.
		 payTable.put(R.drawable.cherry + "|" + R.drawable.cherry, 5);

		 // An Integer key, not a String. It matches because getWin calls payTable.get(r1) with an
		 // autoboxed int. For example, cherry, plum, bell misses both string keys and pays 2.
		 payTable.put(R.drawable.cherry, 2);
		}
	}

	/**
	 * A negative resId gives a blank ALPHA_8 bitmap used as an empty cell; otherwise the resource
	 * is decoded and scaled to width by height.
	 */
	private ImageView getImageView(int resId, int width, int height) {
		Bitmap bm;
		if (resId >= 0)	
			bm = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(getResources(), resId),
					width, height, true);
		else
			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		ImageView iv = new ImageView(this);
		iv.setId(GuiTools.getGuiId());
		iv.setImageBitmap(bm);
		return iv;
	}

	/**
	 * Adds a right-aligned number cell, the same height as the icons, to the row.
	 */
	private void addWin(TableRow tr, int height, int win) {
		TextView tv = new TextView(this);
		tv.setId(GuiTools.getGuiId());
		tv.setGravity(Gravity.RIGHT);
		tv.setText("" + win);
		tv.setHeight(height);
		tr.addView(tv);	
		
	}
	
	/**
	 * The tag lets isGameOver find this cell later with findViewWithTag; weekly rows use the
	 * property key as the tag.
	 */
	private void addWin(TableRow tr, int height, int win, Object addTag) {
		TextView tv = new TextView(this);
		tv.setTag(addTag);
		tv.setId(GuiTools.getGuiId());
		tv.setGravity(Gravity.RIGHT);
		tv.setText("" + win);
		tv.setHeight(height);
		tr.addView(tv);	
		
	}

	private void addString(TableRow tr, String str, int height) {
		TextView tv = new TextView(this);
		tv.setId(GuiTools.getGuiId());
		tv.setText(str);
		tv.setHeight(height);
		tr.addView(tv);	
		
	}
	
	/**
	 * Shows resId three times followed by the win. With doBar it adds a spacer, then resId twice
	 * and a bar icon with the same win.
	 */
	private void addWinIcon(TableRow tr, int width, int height, int resId, int win, boolean doBar) {
		tr.addView(getImageView(resId,width,height));
		tr.addView(getImageView(resId,width,height));
		tr.addView(getImageView(resId,width,height));
		addWin(tr,height,win);
		if (doBar) {
			addString(tr," ",height);
			tr.addView(getImageView(resId,width,height));
			tr.addView(getImageView(resId,width,height));
			tr.addView(getImageView(R.drawable.bar,width,height));
			addWin(tr, height,win);
		}
	}
	
	/**
	 * Reads challenge rows from gd._wg_prop under keys "<challenge>.<n>.w" for n = 1, 2, and so
	 * on, until a key is missing. Each row is comma-separated symbol indexes; for example, "0,0,1"
	 * shows seven, seven and bar icons plus one blank. A non-numeric token throws
	 * NumberFormatException.
	 */
	public TableLayout getWeeklyView(DisplayMetrics metrics) {
		TableLayout tl = new TableLayout(this);
		tl.setId(GuiTools.getGuiId());
		// Cells are square at one twelfth of the screen width; for example, 720 px gives 60 px
		// cells.
		int width = metrics.widthPixels / 12;
		int height = width;
		int cno = 1;
		int cnt;
		
		String line;
		while (true) {
			line = gd._wg_prop.getString(gd._wgChallange + "." + cno + ".w");
			if (line == null) {
				break;
			}

			TableRow tr = new TableRow(this);
			tr.setId(GuiTools.getGuiId());
			tl.addView(tr);

			StringTokenizer st = new StringTokenizer(line,",");
			int icnt = 0;
			while (st.hasMoreElements()) {
				int sym = Integer.parseInt(st.nextToken());
				tr.addView(getImageView((int) symbols.get(sym).get(0),width,height));
				icnt++;
			}
			// Pads rows to four icon cells so the count columns line up; rows with four or more
			// symbols get no padding.
			for (; icnt < 4; icnt++) {
				tr.addView(getImageView(-1,width,height));
			}
			// The challenge count and the played count are each tagged with their property keys,
			// and isGameOver compares them by those tags.
			cnt = DataTools.getInt(gd._wg_prop.get(gd._wgChallange + "." + cno + ".cnt"), 0);
			addWin(tr,height,cnt,gd._wgChallange + "." + cno + ".cnt");
			addString(tr,"-",height);
			cnt = DataTools.getInt(gd._wg_prop.getString(gd._wgPlayedGames + "." + cno + ".cnt"), 0);
			addWin(tr,height,cnt,gd._wgPlayedGames + "." + cno + ".cnt");
			cno++;
		}			
		return tl;
	}
	
	/**
	 * The payouts shown here are written out in this method, not read from payTable, so any change
	 * to payTable must be repeated here.
	 */
	public TableLayout getPayTableView(DisplayMetrics metrics) {
		if ((payTable == null) || (payTable.isEmpty())) {
			setPayTable();
		}
		TableLayout tl = new TableLayout(this);
		tl.setBackgroundColor(Color.rgb(40, 46, 46));
		tl.setId(GuiTools.getGuiId());
		TableRow tr = new TableRow(this);
		tr.setId(GuiTools.getGuiId());
		tl.addView(tr);
		
		// Row layout: sevens paying 200 and bars paying 100 share the first row; melon, bell, plum
		// and orange each get a row with a bar variant; cherries come last.
		int width = metrics.widthPixels / 12;
		int height = width;
		addWinIcon(tr,width,height,R.drawable.seven,200,false);
		addString(tr," ",height);
		addWinIcon(tr,width,height,R.drawable.bar,100,false);
		
		TableRow tr1 = new TableRow(this);
		tr1.setId(GuiTools.getGuiId());
		tl.addView(tr1);
		addWinIcon(tr1,width,height,R.drawable.melon,100,true);
		
		TableRow tr2 = new TableRow(this);
		tr2.setId(GuiTools.getGuiId());
		tl.addView(tr2);
		addWinIcon(tr2,width,height,R.drawable.bell,18,true);

		TableRow tr3 = new TableRow(this);
		tr3.setId(GuiTools.getGuiId());
		tl.addView(tr3);
		addWinIcon(tr3,width,height,R.drawable.plum,14,true);

		TableRow tr4 = new TableRow(this);
		tr4.setId(GuiTools.getGuiId());
		tl.addView(tr4);
		addWinIcon(tr4,width,height,R.drawable.orange,10,true);

		// Two cherries and a blank pay 5, and one cherry with two blanks pays 2, matching the
		// two-symbol and one-symbol keys.
		TableRow tr5 = new TableRow(this);
		tr5.setId(GuiTools.getGuiId());
		tl.addView(tr5);
		tr5.addView(getImageView(R.drawable.cherry,width,height));
		tr5.addView(getImageView(R.drawable.cherry,width,height));
		tr5.addView(getImageView(-1,width,height));
		addWin(tr5,height,5);
		addString(tr5," ",height);
		tr5.addView(getImageView(R.drawable.cherry,width,height));
		tr5.addView(getImageView(-1,width,height));
		tr5.addView(getImageView(-1,width,height));
		addWin(tr5,height,2);

		return tl;
	}
	
	/**
	 * Group order in symbols fixes the symbol numbers used by weekly challenge lines (0 seven, 1
	 * bar, through 8 grape), so appending keeps existing lines valid and reordering changes them.
	 */
	private void initGame() {

		ArrayList<Integer> seven_row = new ArrayList<Integer>();
		seven_row.add(R.drawable.seven);
		seven_row.add(R.drawable.seven_bar);
		seven_row.add(R.drawable.seven_orange);
		symbols.add(seven_row);

		ArrayList<Integer> bar_row = new ArrayList<Integer>();
		bar_row.add(R.drawable.bar);
		bar_row.add(R.drawable.bell_bar);
		bar_row.add(R.drawable.plum_bar);
		bar_row.add(R.drawable.seven_bar);
		symbols.add(bar_row);

		ArrayList<Integer> melon_row = new ArrayList<Integer>();
		melon_row.add(R.drawable.melon);
		melon_row.add(R.drawable.melon_orange);
		symbols.add(melon_row);

		ArrayList<Integer> bell_row = new ArrayList<Integer>();
		bell_row.add(R.drawable.bell);
		bell_row.add(R.drawable.bell_bar);
		symbols.add(bell_row);

		ArrayList<Integer> plum_row = new ArrayList<Integer>();
		plum_row.add(R.drawable.plum);
		plum_row.add(R.drawable.plum_bar);
		symbols.add(plum_row);

		ArrayList<Integer> orange_row = new ArrayList<Integer>();
		orange_row.add(R.drawable.orange);
		orange_row.add(R.drawable.seven_orange);
		orange_row.add(R.drawable.melon_orange);
		symbols.add(orange_row);

		ArrayList<Integer> cherry_row = new ArrayList<Integer>();
		cherry_row.add(R.drawable.cherry);
		symbols.add(cherry_row);
		
		ArrayList<Integer> lemon_row = new ArrayList<Integer>();
		lemon_row.add(R.drawable.lemon);
		symbols.add(lemon_row);

		ArrayList<Integer> grape_row = new ArrayList<Integer>();
		grape_row.add(R.drawable.grape);
		symbols.add(grape_row);
		

		if ((payTable == null) || (payTable.isEmpty())) {
			setPayTable();
		}
		
		// Reel 0 holds 7 plums, 5 oranges, 2 each of cherry, melon and bar, and 1 each of seven
		// and bell_bar, 20 in all. That gives, for example, a 2 in 20 chance of a cherry in first
		// place.
		reels[0][0] = R.drawable.orange;
		reels[0][1] = R.drawable.melon;
		reels[0][2] = R.drawable.plum;
		reels[0][3] = R.drawable.cherry;
		reels[0][4] = R.drawable.plum;
		reels[0][5] = R.drawable.orange;
		reels[0][6] = R.drawable.seven;
		reels[0][7] = R.drawable.bell_bar;
		reels[0][8] = R.drawable.orange;
		reels[0][9] = R.drawable.cherry;
		reels[0][10] = R.drawable.bar;
		reels[0][11] = R.drawable.plum;
		reels[0][12] = R.drawable.orange;
		reels[0][13] = R.drawable.plum;
		reels[0][14] = R.drawable.melon;
		reels[0][15] = R.drawable.plum;	
		reels[0][16] = R.drawable.orange;
		reels[0][17] = R.drawable.plum;
		reels[0][18] = R.drawable.bar;
		reels[0][19] = R.drawable.plum;

		reels[1][0] = R.drawable.cherry;
		reels[1][1] = R.drawable.plum;
		reels[1][2] = R.drawable.cherry;
		reels[1][3] = R.drawable.seven_orange;
		reels[1][4] = R.drawable.cherry;
		reels[1][5] = R.drawable.bell;
		reels[1][6] = R.drawable.plum_bar;
		reels[1][7] = R.drawable.bell;
		reels[1][8] = R.drawable.cherry;
		reels[1][9] = R.drawable.orange;
		reels[1][10] =R.drawable.bell;
		reels[1][11] =R.drawable.melon_orange;
		reels[1][12] =R.drawable.plum;
		reels[1][13] =R.drawable.bell;
		reels[1][14] =R.drawable.cherry;
		reels[1][15] =R.drawable.bar;
		reels[1][16] =R.drawable.orange;
		reels[1][17] =R.drawable.cherry;
		reels[1][18] =R.drawable.bell;
		reels[1][19] =R.drawable.melon_orange;

		reels[2][0] = R.drawable.bell;
		reels[2][1] = R.drawable.orange;
		reels[2][2] =R.drawable.plum;
		reels[2][3] = R.drawable.bell;
		reels[2][4] = R.drawable.orange;
		reels[2][5] = R.drawable.lemon;
		reels[2][6] = R.drawable.bell;
		reels[2][7] =R.drawable.melon_orange;
		reels[2][8] =R.drawable.bell;
		reels[2][9] =R.drawable.plum;
		reels[2][10] =R.drawable.lemon;
		reels[2][11] = R.drawable.bell;
		reels[2][12] =R.drawable.plum;
		reels[2][13] =R.drawable.bell;
		reels[2][14] =R.drawable.seven_bar;
		reels[2][15] =R.drawable.lemon;
		reels[2][16] =R.drawable.bell;
		reels[2][17] =R.drawable.melon_orange;
		reels[2][18] =R.drawable.bell;
		reels[2][19] =R.drawable.lemon;

		for (int i=0; i<KingOfSlot.noOfReels; i++) {
			ImageWheelAdapter iwa = (ImageWheelAdapter) gui.wheels[i].getViewAdapter();
			// Empties the adapter first so the wheel shows exactly the 20 strip images, in strip
			// order.
			iwa.imagesClear(false);
			for (int n=0;n<reels[i].length;n++) {
				iwa.addImage(reels[i][n]);
			}
		}
	}
	
	/**
	 * Restores the saved game into the GUI. Any Throwable is printed, and gameReady then stays at
	 * its prior value.
	 */
	private void setGameGuiData() {
        try {
			// game type 3: manual game
			if (gd._ctrl_gameType == KingOfSlotGameData._TYPE_MANUAL_GAME) {
				Toast.makeText(this, R.string.t_starting_manual_game, Toast.LENGTH_LONG).show();
				// A negative statsMaxWin means no win range is known yet. The simulation gets the
				// game id, the credit and gameHandler, and MSG_GAME_STATS is where gameHandler
				// fills the range.
				if (gd.statsMaxWin < 0) {
					final Simulate sim = new Simulate(this,gd.currentGameId,(int)gd.currentCredit,gameHandler);
			    	executor.execute(new Runnable() {
			    	    public void run() {
			    	        sim.doSimulate();
			    	    }
			    	});
				}				
				gui.setGuiFromData(this,gd);
				gui.setHoldsCanCheck(gd.canHold);

				currentTurn = new aTurn(KingOfSlot.noOfReels);
				currentTurn.roundwin = gd.currentWin;
				currentTurn.score = gd.currentScore;
				currentTurn.totalwin = gd.currentTotalCredit;

				// Reseeding with the game id and replaying currentTurnNo turns rebuilds the wheel
				// positions. Each replayed turn draws as many random numbers as turnBegin does,
				// which keeps the sequence aligned.
				setSeed(gd.currentGameId);
				for (int i=0; i<KingOfSlot.noOfReels;i++) {
					gui.wheels[i].setCurrentItem(0);
					savedSpinns[i] = 0;
					turns2do[i] = 0;
				} 

				for (int i=0;i<gd.currentTurnNo;i++) {				
					doTurnArray(turns2do);
					for (int n=0; n<KingOfSlot.noOfReels; n++) {
						currentTurn.swheels[n] = gui.wheels[n].getCurrentItem();
						// Moves by the roll modulo the strip length. Java's remainder keeps the
						// sign, so -325 % 20 is -5; from item 3 that asks for item -2.
						int no2move = ((turns2do[n] % reels[n].length) + gui.wheels[n].getCurrentItem());
						gui.wheels[n].setCurrentItem(no2move);
						currentTurn.rwheels[n] = gui.wheels[n].getCurrentItem();
					}
				}

				gameClients.clear();
				KingOfSlotAIRandom igc;
				ArrayList opponents = gd._op_list;
				// Each entry of gd._op_list builds one opponent, which is started with the game id
				// and advanced to the current turn number.
				for (int i=0; i<opponents.size(); i++) { 
					String gdData = (String) opponents.get(i);
					igc = new KingOfSlotAIRandom(this,gameHandler,gdData);
					igc.newGame(gd.currentGameId);
					igc.doTurn(gd.currentTurnNo);
					gui.addClient(igc.getClientView());
					gameClients.add(igc);
				}
			}
			// game type 2: weekly game
			else if (gd._ctrl_gameType == KingOfSlotGameData._TYPE_WEEK_GAME) {
				String week = gd._wg_prop.getString(gd._wgWeekNo);
				String day = gd._wg_prop.getString(gd._wgWeekDay);
				Toast.makeText(this, getString(R.string.t_starting_weekly_game) + week + "-" + day, Toast.LENGTH_LONG).show();
				gui.setGuiFromData(this,gd);
				gui.setHoldsCanCheck(gd.canHold);

				currentTurn = new aTurn(KingOfSlot.noOfReels);
				currentTurn.roundwin = gd.currentWin;
				currentTurn.score = gd.currentScore;
				currentTurn.totalwin = gd.currentTotalCredit;

				// Seeded from the clock, so weekly spins cannot be replayed from a saved id.
				setSeed(System.currentTimeMillis());
				for (int i=0; i<KingOfSlot.noOfReels;i++) {
					gui.wheels[i].setCurrentItem(0);
					savedSpinns[i] = 0;
					turns2do[i] = 0;
				} 
				// The challenge table takes the client view area, where isGameOver later finds its
				// tagged counts.
				gui.addClient(getWeeklyView(KingOfSlotGui.metrics));
			}
			gui.gameBegin(this,gd);
			gameReady = true;
        } catch (Throwable t) {
        	t.printStackTrace();
        }
	}

	/**
	 * Opens the new-game screen. The reset itself happens in onResume when gd._ctrl_startNewGame
	 * is set on return.
	 */
	private void newGameActivity() {
		startActivity(new Intent(this,KingOfSlotNewGame.class));
	}
	
	/**
	 * Seeds from the clock and takes the second value drawn as a game id in 0 to 999999998. It
	 * then reseeds with that id so the game's turns can be replayed from it.
	 */
	private void newGame() {
		int i;
		myRandom.setSeed(System.currentTimeMillis());
		i = myRandom.nextInt(999999999);
		gd.currentGameId = myRandom.nextInt(999999999);
		gd.gameBegin(this);
		gui.setHoldsCanCheck(false);
		setSeed(gd.currentGameId);
		gui.gameBegin(this,gd);
		for (i=0; i<KingOfSlot.noOfReels;i++) {
			gui.wheels[i].setCurrentItem(0);
			savedSpinns[i] = 0;
		} 

		currentTurn = null;
		autoRun = false;
		gui.pull.setText(R.string.pull);		

		gui.clientViews.removeAllViews();
		gameClients.clear();

		gd._ctrl_startNewGame = false;
		
		gameReady = true;
	}
	
	/**
	 * Each roll is (int)(50 × rand) − 350 with rand in [0,1), so it lies in -350 to -301. For
	 * example, rand 0.5 gives 25 − 350 = -325.
	 */
	private void doTurnArray(int[] turns) {
		double rand;
		for (int i=0; i<turns.length; i++) {
			rand = getRandom();
			turns[i] = ((int)(50 * rand) - 350);
		}		
	}
	
	/**
	 * Starts one turn, but only when no wheel is still moving. At game over it offers a restart
	 * instead: manual games restart in place, and weekly games open the new-game screen.
	 */
	private void turnBegin() {
		if (gd._ctrl_gameType == KingOfSlotGameData._TYPE_MANUAL_GAME) {
			if (gameClients.size() > 0) {
				gui.payLists.setVisibility(View.GONE);
			}
		} else {
			gui.payLists.setVisibility(View.GONE);
		}
		
		int no2move;
		if (noWheelsRunning <= 0) {
			if (isGameOver()) {
					AlertDialog ad = new AlertDialog.Builder(this).create();  
					ad.setMessage( getResources().getString(R.string.start_new_game));  
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
							if (gd._ctrl_gameType == KingOfSlotGameData._TYPE_MANUAL_GAME) {
								newGame();
								setGameGuiData();
							} else if (gd._ctrl_gameType == KingOfSlotGameData._TYPE_WEEK_GAME) {
								newGameActivity();
							}
					      }  
					});  
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {
					      }  
					});  
					ad.show();
			} else {	
				actualVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				playSound(R.raw.pull);
				// The new turn is built from the previous one. It records the starting positions
				// and holds before gd.turnBegin sees it.
				currentTurn = new aTurn(currentTurn);
				currentTurn.swheels = gui.wheels2array();
				currentTurn.holds = gui.holds2array();
				gd.turnBegin(this, currentTurn);
				gameLog.add(currentTurn);
				if (gd.game_vibrate) {
					mVibrator.vibrate(30);
				}
				noWheelsRunning = 0;
				gui.setHoldsCanClick(false);
				
				doTurnArray(turns2do);
				for (int i=0; i<KingOfSlot.noOfReels; i++) {
					savedSpinns[i] += turns2do[i];
					// Held wheels do not move and keep their accumulated roll in savedSpinns.
					if (gui.isHold(i) == false) {
						no2move = savedSpinns[i];
						// Scrolls by the accumulated roll over a duration of 1600 ms;
						// onScrollingFinished fires when the wheel stops.
						gui.wheels[i].scroll(no2move,1600);
						savedSpinns[i] = 0;
						noWheelsRunning++;
					}
				}
				// Each opponent turn runs on its own thread and reads gd.currentTurnNo when that
				// thread runs.
				for (int i=0;i<gameClients.size();i++) {
					final IGameClient client = gameClients.get(i);
					executor.execute(new Runnable() {
			    	    public void run() {
    				    	client.doTurn(gd.currentTurnNo);
			    	    }
					});
				}
				gui.turnBegin(gd);
				
				// With every wheel held no scroll callback will come, so the turn ends here.
				// Autorun then continues by recursion without waiting for any callback.
				if (noWheelsRunning == 0) {
					// all the wheels are held
					turnEnded();
					if ((gd.currentCredit > 0) && (autoRun == true)) {
						turnBegin();
					}
				}
			}
		}
	}
	
	/**
	 * Manual games end when credit reaches zero or below. Weekly games end when the stored week or
	 * weekday differs from today; parse failures skip that check. Otherwise the rows are walked
	 * and the game is not over once any row has played < challenge; for example, 3 played of 5
	 * returns false. Weekly games with no rows, and any other game type, count as over.
	 */
	private boolean isGameOver() {
		boolean result = true;
		int cno = 1;
		if (gd._ctrl_gameType == KingOfSlotGameData._TYPE_MANUAL_GAME) {
			if (gd.currentCredit <= 0) {
				result = true;
			}
			else {
				result = false;
			}
		} else if (gd._ctrl_gameType == KingOfSlotGameData._TYPE_WEEK_GAME) {
			try {
    	    	int gameWeek = Integer.parseInt(gd._wg_prop.getString(gd._wgWeekNo));
    	    	int gameWeekDay = Integer.parseInt(gd._wg_prop.getString(gd._wgWeekDay));
    	    	Calendar cal = Calendar.getInstance();
    	    	int calWeek = cal.get(Calendar.WEEK_OF_YEAR);
    	    	int calWeekDay = cal.get(Calendar.DAY_OF_WEEK);
    	    	if ((gameWeek != calWeek) || (gameWeekDay != calWeekDay)) {
    				return true;
    			}
			} catch (Throwable t) {}
			while (result == true) {
				View played = gui.clientViews.findViewWithTag(gd._wgPlayedGames + "." + cno + ".cnt");
				if (played == null) {
					return result;
				}
				View challange = gui.clientViews.findViewWithTag(gd._wgChallange + "." + cno + ".cnt");
				
				int play = DataTools.getInt(((TextView) played).getText(),0);
				int toplay = DataTools.getInt(((TextView) challange).getText(), 0);
				if (play < toplay) {
					result = false;
				}
				cno++;
			}
		} 
		return result;
	}
	
	/**
	 * Stops any looped sound, reads the final wheel positions, computes the win, then updates gd
	 * and the GUI. At game over it reports through gameHandler and stops autorun.
	 */
	private void turnEnded() {
		runningSound = playStop(runningSound);

		currentTurn.rwheels = gui.wheels2array();
		setWin(currentTurn);
		if (currentTurn.roundwin > 0) {
			playSound(R.raw.payout);
		}
		gd.turnEnded(this,currentTurn);
		gui.turnEnded(gd);
		if (isGameOver()) {
			gd.gameEnded(gameHandler);
			autoRun = false;
			gui.pull.setText(R.string.pull);
			Toast.makeText(this, R.string.game_over, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onScrollingStarted(WheelView arg0) {
	}

	/**
	 * Called once per stopping wheel, and only the last one ends the turn. The autorun check runs
	 * on every call, but turnBegin does nothing while wheels are still running, so only the call
	 * after the last wheel starts a new turn.
	 */
	@Override
	public void onScrollingFinished(WheelView arg0) {
		noWheelsRunning--;
		if (noWheelsRunning == 0) {
			// all finished
			turnEnded();
		}
		if ((gd.currentCredit > 0) && (autoRun == true)) {
			turnBegin();
		}
	}	
	
	/**
	 * Falls back from the three-symbol key to the first two symbols and then to the first symbol;
	 * it returns 0 if none matches.
	 */
	private int getWin(int r1, int r2, int r3) {
		Object value = payTable.get(r1 + "|" + r2 + "|" + r3);
		int result = 0;
		if (value != null) {
			result =(Integer) value;
		} else {
			value = payTable.get(r1 + "|" + r2);
			if (value != null) {
				result =(Integer) value;
			} else {
				value = payTable.get(r1);
				if (value != null) {
					result = (Integer) value;
				}
			}			
		}
		return result;		
	}
	
	@Override
	public int [][] getReels() {
		return reels;
	}
	
	@Override
	public Context getGameContext() {
		return this;
	}

	/**
	 * Turns wheel item indexes into drawable ids through reels; each index must lie in 0 to 19.
	 */
	@Override
	public int getWin(int [] wheels) {
		int w1 = reels[0][wheels[0]];
		int w2 = reels[1][wheels[1]];
		int w3 = reels[2][wheels[2]];
		return getWin(w1,w2,w3);
	}
	
	/**
	 * Adds the round win to the running total. The score is the total's position in the known win
	 * range, scaled to 0 to 100 with integer division; for example, min 50, max 250 and total 150
	 * give (150 − 50) × 100 / 200 = 50. Without a range (statsMinWin −1), or with a total not
	 * above the minimum, the score is 0. The score reads currentTurn, which is the passed turn
	 * when turnEnded calls this.
	 */
	@Override
	public void setWin(aTurn turn) {
		int roundwin = getWin(turn.rwheels);
		turn.roundwin = roundwin;
		turn.totalwin += turn.roundwin;
		turn.score = 0;
		if ((gd.statsMinWin > -1) && (gd.statsMinWin < currentTurn.totalwin)) {
			turn.score = currentTurn.totalwin - gd.statsMinWin;
			// scale to range 0 - 100
			turn.score = turn.score * 100 / (gd.statsMaxWin - gd.statsMinWin);
		}
	}
	
	
	/**
	 * All seeding and draws go through these two methods, keeping every spin on one seeded
	 * sequence.
	 */
	private void setSeed(long aSeed) {
		myRandom.setSeed(aSeed);
	}

	private double getRandom() {
		return myRandom.nextDouble();
	}
	
	/**
	 * Plays once at priority Integer.MAX_VALUE and normal rate, only when sound is on and the game
	 * is ready.
	 */
	public void playSound(int resouceid) {
		if (gd.game_sound && (gameReady == true)) {
			Integer sid = (Integer) mSoundPoolMap.get(resouceid);
			mSoundPool.play(sid, actualVolume, actualVolume, Integer.MAX_VALUE, 0, 1f);
		}
	}

	/**
	 * Returns the SoundPool stream id so the caller can stop it later, or -1 when nothing plays.
	 */
	public int playLoopedSound(int resouceid,int loops) {
		if (gd.game_sound && (gameReady == true)) {
			Integer sid = (Integer) mSoundPoolMap.get(resouceid);
			return mSoundPool.play(sid, actualVolume, actualVolume, Integer.MAX_VALUE, loops, 1f);
		}
		else {
			return -1;
		}
	}

	/**
	 * Returns -1 so callers can reset their stored stream id in the same statement.
	 */
	public int playStop(int playId) {
		if (playId > -1) {
			mSoundPool.stop(playId);
		}
		return -1;
	}

	public void onCheckedChanged(CompoundButton cb, boolean is) {
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A tap on pull while autorun is on only switches autorun off and restores the label;
	 * otherwise it starts a turn. Hold buttons toggle only when gd.canHold allows holds.
	 */
	@Override
	public void onClick(View v) {
		if (v.hashCode() == gui.pull.hashCode()) {
			if (autoRun) {
				autoRun = !autoRun;
    			((Button) v).setText(R.string.pull);
    			return;
			} else {
				turnBegin();
			}
		}
    	if (gd.canHold && gui.isHoldButton(v)) {
    		if (gd.game_vibrate) {
    			mVibrator.vibrate(25);
    		}
			playSound(R.raw.hold);
    		KingOfSlotGui.switchHold((Button) v);
    	}
	}

	/**
	 * Returning true consumes the long press, so the click handler does not also fire for the same
	 * press.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.hashCode() == gui.pull.hashCode()) {
			autoRun = !autoRun;
			if (autoRun) {
    			((Button) v).setText(R.string.pull_auto);
				turnBegin();
			} else {
    			((Button) v).setText(R.string.pull);
			}
		}
		return true;
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (gd.game_sound && (runningSound <= -1) && (gui.isHold(2) || (wheel.hashCode() != gui.wheels[2].hashCode()))) {
			if (gui.isHold(1) || (wheel.hashCode() != gui.wheels[1].hashCode())) {
				if ((gui.isHold(0) == false) && (wheel.hashCode() == gui.wheels[0].hashCode())) {
				}
			}
		}
	}
	
	/**
	 * Tapping a wheel toggles its hold; vibration and sound follow only when gui.switchHold
	 * reports a change.
	 */
	@Override
	public void onItemClicked(WheelView wheel, int itemIndex) {
    	if (wheel.hashCode() == gui.wheels[0].hashCode()) {
    		if (gui.switchHold(0)) {
        		if (gd.game_vibrate) {
        			mVibrator.vibrate(25);
        		}
    			playSound(R.raw.hold);
    		}
    	} else if (wheel.hashCode() == gui.wheels[1].hashCode()) {
    		if (gui.switchHold(1)) {
        		if (gd.game_vibrate) {
        			mVibrator.vibrate(25);
        		}
    			playSound(R.raw.hold);
    		}
    	} else if (wheel.hashCode() == gui.wheels[2].hashCode()) { 
    		if (gui.switchHold(2)) {
        		if (gd.game_vibrate) {
        			mVibrator.vibrate(25);
        		}
    			playSound(R.raw.hold);
    		}
    	}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// setShowAsAction exists from API 11 on, and ab is non-null only there, so older devices
		// get plain items.
		if (ab != null) {
            menu.add(0, _MENU_NEW_GAME, 0, R.string.m_new_game).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.add(0, _MENU_SHOW_PAYLIST, 0, R.string.m_showpaylist).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.add(0, _MENU_SHOW_STATS, 0, R.string.m_stats).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.add(0, _MENU_SETTINGS, 0, R.string.m_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            menu.add(0, _MENU_QUIT, 0, R.string.m_quit).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            
		} else {
	        menu.add(0, _MENU_NEW_GAME, 0, R.string.m_new_game);
	        menu.add(0, _MENU_SHOW_PAYLIST, 0, R.string.m_showpaylist);
	        menu.add(0, _MENU_SHOW_STATS, 0, R.string.m_stats);
	        menu.add(0, _MENU_SETTINGS, 0, R.string.m_settings);
	        menu.add(0, _MENU_QUIT, 0, R.string.m_quit);
		}
		return true;
	}
	
	/**
	 * Starting a new game while one is running asks for confirmation first. Any Throwable is
	 * swallowed, and the method then returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
		switch (item.getItemId()) {
		case _MENU_SHOW_PAYLIST:
			if (gui.payLists.getVisibility() == View.VISIBLE) {
				gui.payLists.setVisibility(View.GONE);
			} else {
				gui.payLists.setVisibility(View.VISIBLE);				
			}
			return true;
		case _MENU_SETTINGS:
			startActivity(new Intent(this,KingOfSlotPreferences.class));
			return true;
		case _MENU_QUIT:
			finish();
			return true;
		case _MENU_NEW_GAME:
			if (gd.isRunning()) {
				AlertDialog ad = new AlertDialog.Builder(this).create();  
				ad.setMessage( getResources().getString(R.string.start_new_game));  
				ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
						newGameActivity();
				      }  
				});  
				ad.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
				      }  
				});  
				ad.show();
			} else {
				newGameActivity();
			}
			return true;
		case _MENU_SHOW_STATS:
			startActivity(new Intent(this,KingOfSlotStats.class));
			return true;
		}
		} catch (Throwable t) {}
		return false;
	}
	
	@Override
	public String getName() {
		return gd.user_alias;
	}
}
