/*
 * Shows the player's King of Slot statistics, or a weekly hall of fame, as a table over a faded
 * background with an ad banner at the top. onCreate builds the fixed frame once: the banner, the
 * background and an empty centered ScrollView kept in a field. onResume reloads the game data and
 * rebuilds the whole table inside that ScrollView, so each return to the screen shows current
 * values. The options menu can quit, or it can zero the stored statistics after a yes/no dialog,
 * save them and call onResume again to redraw.
 */
package com.lormerio.android.KingOfSlot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lormerio.android.KingOfSlot.KingOfSlotGameData;
import com.lormerio.android.KingOfSlot.KingOfSlotGui;
import com.lormerio.android.KingOfSlot.R;
import com.lormerio.android.shared.GuiTools;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class KingOfSlotStats extends Activity {
	// menu ids
	private static final int _MENU_QUIT				= 1;
	private static final int _MENU_STATS_RESET		= 2;
	
	private AdView adView = null;

	ScrollView layout = null;

	private KingOfSlotGameData gd = null;
	
	private TextView guiNoOfGames = null;
	private TextView guiAvgScore = null;
	private TextView guiHighScore = null;
	private TextView guiAvgWin = null;
	private TextView guiHighWin = null;
	private TextView guiTotalWin = null;
	
	/**
	 * Builds a bold, right-aligned cell with a fresh view id. The size is in raw pixels, so
	 * callers pass a size already scaled to the screen.
	 */
	private TextView gtv(int textsize, String value, int color) {
		TextView tv;
		tv = new TextView(this);
		tv.setId(GuiTools.getGuiId());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
		tv.setText(value);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextColor(color);
		tv.setGravity(Gravity.RIGHT);
		return tv;
	}

	/**
	 * Numbers go through the String overload as plain decimal text, for example 1234 becomes
	 * "1234", so they stay right-aligned.
	 */
	private TextView gtv(int textsize, long numvalue, int color) {
		return gtv(textsize,""+numvalue,color);
	}

	/**
	 * Caption variant that takes a string resource; unlike the String overload it keeps the
	 * default gravity, so captions sit left while values sit right.
	 */
	private TextView gtv(int textsize, int resid, int color) {
		TextView tv;
		tv = new TextView(this);
		tv.setId(GuiTools.getGuiId());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
		tv.setText(resid);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextColor(color);
		return tv;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		gd = new KingOfSlotGameData(this);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	int gs = KingOfSlotGui.metrics.heightPixels/20;
		gd.updateInstanceVariables();
		
		// Load the AdView
		adView = new AdView(this);
		adView.setId(GuiTools.getGuiId());
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");

		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();

		adView.loadAd(adRequest);

		// Put it inside the view
		RelativeLayout mainlayout = new RelativeLayout(this);
		mainlayout.setId(GuiTools.getGuiId());
		LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mainlayout.addView(adView, rlp);

		// add background
		mainlayout.setBackgroundResource(R.drawable.kosicon);
		// Alpha runs from 0 to 255, so 75 leaves the background image at roughly 30 percent
		// opacity behind the table.
		mainlayout.getBackground().setAlpha(75);

		layout = new ScrollView(this);
		layout.setId(GuiTools.getGuiId());
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainlayout.addView(layout, rlp);
		this.setContentView(mainlayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads values so that anything saved since the last rebuild, including a reset from the
		// dialog, is shown.
		gd.updateInstanceVariables();

		// A ScrollView takes a single direct child, so the previous table must be removed before
		// the new one is added, or the add throws.
		layout.removeAllViews();

		TableLayout tl = new TableLayout(this);
		tl.setId(GuiTools.getGuiId());
		layout.addView(tl);
		// One twentieth of the screen height in pixels, e.g. 1920 px gives 96 px text.
		int textSize = KingOfSlotGui.metrics.heightPixels/20;
		// Only the manual and week game types build rows; any other type leaves the table empty.
		switch(gd._ctrl_gameType) {
			// statistics
			case KingOfSlotGameData._TYPE_MANUAL_GAME : {
				TableRow tr = new TableRow(this);
				tr.setId(GuiTools.getGuiId());
				tr.addView(gtv(textSize,R.string.stats_games_played,Color.LTGRAY));
				guiNoOfGames = gtv(textSize,gd._stats_noOfGamesPlayed,Color.LTGRAY);
				// A 100 px minimum on the first value cell keeps the value column from shrinking
				// when all numbers are short.
				guiNoOfGames.setMinWidth(100);
				tr.addView(guiNoOfGames);
				tl.addView(tr);

				tr = new TableRow(this);
				tr.setId(GuiTools.getGuiId());
				tr.addView(gtv(textSize,R.string.stats_avg_score,Color.GRAY));
				guiAvgScore = gtv(textSize,gd._stats_avgGameScore,Color.GRAY);
				tr.addView(guiAvgScore);
				tl.addView(tr);

				tr = new TableRow(this);
				tr.setId(GuiTools.getGuiId());
				tr.addView(gtv(textSize,R.string.stats_avg_win,Color.GRAY));
				guiAvgWin = gtv(textSize,gd._stats_avgWins,Color.GRAY);
				tr.addView(guiAvgWin);
				tl.addView(tr);

				tr = new TableRow(this);
				tr.setId(GuiTools.getGuiId());
				tr.addView(gtv(textSize,R.string.stats_high_score,Color.LTGRAY));
				guiHighScore = gtv(textSize,gd._stats_highScore,Color.LTGRAY);
				tr.addView(guiHighScore);
				tl.addView(tr);

				tr = new TableRow(this);
				tr.setId(GuiTools.getGuiId());
				tr.addView(gtv(textSize,R.string.stats_high_win,Color.LTGRAY));
				guiHighWin = gtv(textSize,gd._stats_highWin,Color.LTGRAY);
				tr.addView(guiHighWin);
				tl.addView(tr);
				break;
			}
			// hall of fame
			case KingOfSlotGameData._TYPE_WEEK_GAME : {
				TableRow tr;
				TextView tv;
				// The header uses light grey and each data row flips the colour, so entries
				// alternate grey, light grey, grey, starting with grey.
				int c = Color.LTGRAY;
				tr = new TableRow(this);
				tr.setId(GuiTools.getGuiId());
				tv = gtv(textSize,"Player",c);
				tv.setGravity(Gravity.LEFT);
				tv.setPadding(0, 0, 10, 0);
				tr.addView(tv);					
				tv = gtv(textSize,"Week",c);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setPadding(0, 0, 10, 0);
				tr.addView(tv);	
				tv = gtv(textSize,"Score",c);
				tv.setGravity(Gravity.LEFT);
				tv.setPadding(0, 0, 0, 0);
				tr.addView(tv);
				tl.addView(tr);

				Bundle wgprop = gd._wg_prop;
				TableRow tr1;
				// Entries are read from keys numbered upward from 1: "_wg_n." for the name,
				// "_wg_w." for the week and "_wg_c." for the score. The loop stops at the first
				// missing name key, so with names stored at 1, 2 and 4 only two rows appear.
				for(int wrNo=1;wgprop.containsKey("_wg_n."+wrNo);wrNo++) {
					if(c==Color.LTGRAY) {
						c = Color.GRAY;
					} else {
						c = Color.LTGRAY;
					}
					tr1 = new TableRow(this);
					tr1.setId(GuiTools.getGuiId());
					tv = gtv(textSize,wgprop.getString("_wg_n."+wrNo),c);
					tv.setGravity(Gravity.LEFT);
					// The name column is fixed at a third of the screen width, e.g. 360 px on a
					// 1080 px screen, and its height at the text size plus 4 px.
					tv.setWidth(KingOfSlotGui.metrics.widthPixels/3);
					tv.setHeight(textSize+4);
					tr1.addView(tv);

					tv = gtv(textSize,wgprop.getString("_wg_w."+wrNo),c);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tr1.addView(tv);
							
					tv = gtv(textSize,wgprop.getString("_wg_c."+wrNo),c);
					tr1.addView(tv);
					tl.addView(tr1);
				}
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Destroy the AdView
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, _MENU_STATS_RESET, 0, R.string.m_stats_reset);
		menu.add(0, _MENU_QUIT, 0, R.string.m_quit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			switch (item.getItemId()) { 
				case _MENU_QUIT: {
					finish();
					return true;
				}
				case _MENU_STATS_RESET: {
					AlertDialog ad = new AlertDialog.Builder(KingOfSlotStats.this).create();
					ad.setMessage(getResources().getString(R.string.m_stats_reset));
					// Captured because inside the listener "this" refers to the anonymous
					// listener, not the activity.
					final KingOfSlotStats stats = this;
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// Zeroes six counters and saves them, then rebuilds the screen through
							// onResume so the table shows the zeros at once.
							gd._stats_noOfGamesPlayed = 0;
							gd._stats_totalWins = 0;
							gd._stats_avgWins = 0;
							gd._stats_avgGameScore = 0;
							gd._stats_highScore = 0;
							gd._stats_highWin = 0;
							gd.save();
							stats.onResume();
						}
					});
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							;
						}
					});
					ad.show();
					return true;
				}
			}
		} catch(Throwable t) {
			;
		}
		// Reached for unknown item ids, or when building the dialog throws; the item is then
		// reported as not handled.
		return false;
	}
}
