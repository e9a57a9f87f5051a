/*
 * Builds the slot machine's main screen in code and keeps references to its widgets, so the
 * KingOfSlot activity can read reel positions and holds and write the game numbers. The
 * constructor sizes each reel and hold button to a quarter of the screen width. It stacks the reel
 * row, hold row, pull button, a label and value table, the pay table and a container for client
 * views inside a scroll view, with the activity as listener for every widget. Hold state lives in
 * each hold button's selected flag. A toggle through switchHold(int) needs both holdsCanCheck, set
 * by turnEnded, and the button being enabled.
 */
package com.lormerio.android.KingOfSlot;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lormerio.android.shared.GuiTools;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ImageWheelAdapter;

/** The main screen, built in code: reels, holds, pull, displays, pay table and the opponents or weekly table. */
public class KingOfSlotGui {

	/**
	 * Static and overwritten by every constructor call, so it holds the metrics of the most
	 * recently built screen.
	 */
	public static DisplayMetrics metrics = null;

	public ScrollView mainLayout = null;
	public LinearLayout clientViews = null;
	public LinearLayout payLists = null;
	public Button pull = null;
	public WheelView[] wheels = new WheelView[KingOfSlot.noOfReels];

	Button[] holds = new Button[KingOfSlot.noOfReels];
	TextView credit = null;
	TextView roundWin = null;
	TextView totalWin = null;
	TextView score = null;
	TextView stats = null;

	/**
	 * False from construction and after gameBegin; only turnEnded sets it, from gd.canHold.
	 */
	private boolean holdsCanCheck = false;

	public KingOfSlotGui(KingOfSlot kos) {
		metrics = new DisplayMetrics();
		kos.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A 1080 px wide display gives 1080 / 4 = 270 px, used as both image width and height in
		// the adapter and as the width of each reel and hold button.
		int wheelWidth = metrics.widthPixels / 4;

		LinearLayout main = new LinearLayout(kos);
		main.setId(GuiTools.getGuiId());
		main.setOrientation(LinearLayout.VERTICAL);

		LinearLayout reelRow = new LinearLayout(kos);
		reelRow.setId(GuiTools.getGuiId());
		main.addView(reelRow);
		LinearLayout holdRow = new LinearLayout(kos);
		holdRow.setId(GuiTools.getGuiId());
		main.addView(holdRow);
		for (int i=0; i<wheels.length; i++) {
			wheels[i] = new WheelView(kos);
			wheels[i].setId(GuiTools.getGuiId());
			wheels[i].setVisibleItems(3);
			wheels[i].setViewAdapter(new ImageWheelAdapter(kos, wheelWidth, wheelWidth));
			wheels[i].setCyclic(true);
			// The activity gets the scroll, change and click events of every reel; a reel click
			// can also set a hold.
			wheels[i].addScrollingListener(kos);
			wheels[i].addChangingListener(kos);
			wheels[i].addClickingListener(kos);
			reelRow.addView(wheels[i], wheelWidth, LayoutParams.WRAP_CONTENT);

			holds[i] = new Button(kos);
			holds[i].setId(GuiTools.getGuiId());
			holds[i].setText(R.string.hold);
			holds[i].setOnClickListener(kos);
			holdRow.addView(holds[i], wheelWidth, LayoutParams.WRAP_CONTENT);
		}

		pull = new Button(kos);
		pull.setId(GuiTools.getGuiId());
		pull.setText(R.string.pull);
		pull.setOnClickListener(kos);
		pull.setOnLongClickListener(kos);
		main.addView(pull);

		TableLayout displays = new TableLayout(kos);
		displays.setId(GuiTools.getGuiId());
		credit = addDisplay(kos, displays, R.string.credit);
		roundWin = addDisplay(kos, displays, R.string.round_win);
		totalWin = addDisplay(kos, displays, R.string.total_win);
		score = addDisplay(kos, displays, R.string.score);
		stats = addDisplay(kos, displays, R.string.stats_min_max);
		main.addView(displays);

		payLists = new LinearLayout(kos);
		payLists.setId(GuiTools.getGuiId());
		// The pay table view is built by the activity from the same metrics and becomes child 0 of
		// payLists.
		payLists.addView(kos.getPayTableView(metrics));
		main.addView(payLists);

		clientViews = new LinearLayout(kos);
		clientViews.setId(GuiTools.getGuiId());
		clientViews.setOrientation(LinearLayout.VERTICAL);
		main.addView(clientViews);

		mainLayout = new ScrollView(kos);
		mainLayout.setId(GuiTools.getGuiId());
		mainLayout.addView(main);
		// Holds stay disabled until a game begins or a turn ends with canHold set.
		setHoldsCanClick(false);
	}

	/**
	 * Adds one label and value row, and returns only the value view; rows appear in the order of
	 * the calls.
	 */
	private TextView addDisplay(KingOfSlot kos, TableLayout tl, int labelId) {
		TableRow tr = new TableRow(kos);
		tr.setId(GuiTools.getGuiId());
		TextView label = new TextView(kos);
		label.setId(GuiTools.getGuiId());
		label.setText(labelId);
		tr.addView(label);
		TextView value = new TextView(kos);
		value.setId(GuiTools.getGuiId());
		tr.addView(value);
		tl.addView(tr);
		return value;
	}

	/**
	 * Client views stack vertically in call order; child i is the i-th added client.
	 */
	public void addClient(View clientView) {
		clientViews.addView(clientView);
	}

	/**
	 * Enables the hold buttons but leaves holdsCanCheck unchanged, so switchHold(int) still
	 * refuses until the first turnEnded.
	 */
	public void gameBegin(KingOfSlot kos, KingOfSlotGameData gd) {
		setGuiFromData(kos, gd);
		setHoldsCanClick(gd.canHold);
	}

	public void setGuiFromData(KingOfSlot kos, KingOfSlotGameData gd) {
		showData(gd);
		updateStats(gd);
	}

	/**
	 * Refreshes only the four numbers; holds and the min-max stats line stay as they were.
	 */
	public void turnBegin(KingOfSlotGameData gd) {
		showData(gd);
	}

	/**
	 * The order matters: setHoldsCanCheck(false) first releases any selected hold, then the
	 * buttons are disabled.
	 */
	public void turnEnded(KingOfSlotGameData gd) {
		showData(gd);
		setHoldsCanCheck(gd.canHold);
		setHoldsCanClick(gd.canHold);
	}

	private void showData(KingOfSlotGameData gd) {
		credit.setText("" + gd.currentCredit);
		roundWin.setText("" + gd.currentWin);
		totalWin.setText("" + gd.currentTotalCredit);
		score.setText("" + gd.currentScore);
	}

	public void updateStats(KingOfSlotGameData gd) {
		stats.setText(gd.statsMinWin + " - " + gd.statsMaxWin);
	}

	/**
	 * The cast relies on the ImageWheelAdapter each reel got in the constructor.
	 */
	public void destroy() {
		for (int i=0; i<wheels.length; i++) {
			((ImageWheelAdapter) wheels[i].getViewAdapter()).imagesClear(true);
		}
		clientViews.removeAllViews();
		mainLayout.removeAllViews();
	}

	/** Holds may be set; when not, the holds are released. */
	public void setHoldsCanCheck(boolean canCheck) {
		holdsCanCheck = canCheck;
		// With canCheck true the loop never runs. With false, each selected hold is toggled back
		// through the static switchHold, which checks no gate.
		for (int i=0; !canCheck && i<holds.length; i++) {
			if (isHold(i)) {
				switchHold(holds[i]);
			}
		}
	}

	public void setHoldsCanClick(boolean canClick) {
		for (int i=0; i<holds.length; i++) {
			holds[i].setEnabled(canClick);
		}
	}

	public boolean isHold(int i) {
		return holds[i].isSelected();
	}

	/**
	 * Compares by identity, so only the hold button objects themselves match.
	 */
	public boolean isHoldButton(View v) {
		for (int i=0; i<holds.length; i++) {
			if (holds[i] == v) {
				return true;
			}
		}
		return false;
	}

	/** Toggles hold i while holds may be set; says whether it did. */
	public boolean switchHold(int i) {
		// Both gates must be open: holdsCanCheck from the last turnEnded and the button's enabled
		// state.
		if (holdsCanCheck && holds[i].isEnabled()) {
			switchHold(holds[i]);
			return true;
		}
		return false;
	}

	/**
	 * Flips selection and label with no gate check; callers decide when it is allowed.
	 */
	public static void switchHold(Button hold) {
		hold.setSelected(!hold.isSelected());
		hold.setText(hold.isSelected() ? R.string.held : R.string.hold);
	}

	/**
	 * Index i of the result is the hold under reel i.
	 */
	public boolean[] holds2array() {
		boolean[] result = new boolean[holds.length];
		for (int i=0; i<holds.length; i++) {
			result[i] = isHold(i);
		}
		return result;
	}

	/**
	 * Current reel positions in reel order; this is the form getWin takes.
	 */
	public int[] wheels2array() {
		int[] result = new int[wheels.length];
		for (int i=0; i<wheels.length; i++) {
			result[i] = wheels[i].getCurrentItem();
		}
		return result;
	}
}
