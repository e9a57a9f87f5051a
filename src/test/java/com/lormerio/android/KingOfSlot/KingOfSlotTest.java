/*
 * Drives the main screen through its real widgets and menu, each test starting from the fresh
 * install set up by GameTestBase. The tests cover the layout and menu, how credit and wins change
 * over pulls, pay table lookups, the hold rules, auto-play to game over with its score and
 * statistics screen, the pay list toggle, state restored in a new process, and quitting. Win
 * values are checked against kos.getWin on the reels actually shown, so they do not depend on
 * where the reels happen to stop.
 */
package com.lormerio.android.KingOfSlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lormerio.android.KingOfSlot.activities.KingOfSlotStats;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class KingOfSlotTest extends GameTestBase {

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void startShowsTheMainScreenAndItsMenu() {
		assertSame(kos.gui.mainLayout, kos.findViewById(kos.gui.mainLayout.getId()));
		for (int i = 0; i < 3; i++) {
			// Each reel shows three children, matching setVisibleItems(3).
			assertEquals(3, kos.gui.wheels[i].getChildCount());
			assertEquals("Hold", text(kos.gui.holds[i]));
		}
		assertEquals("Pull", text(kos.gui.pull));
		assertEquals("0", text(kos.gui.credit));
		assertEquals(View.VISIBLE, kos.gui.payLists.getVisibility());
		// The pay table, child 0 of payLists, has six rows.
		assertEquals(6, ((TableLayout) kos.gui.payLists.getChildAt(0)).getChildCount());
		RoboMenu menu = new RoboMenu(kos);
		kos.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		assertEquals("New game", menu.getItem(0).getTitle());
	}

	@Test
	public void manualGameCostsACreditAPullAndPaysFromThePayTable() {
		kos.gui.pull.performClick();
		assertEquals("Start a new game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		assertEquals("100", text(kos.gui.credit));
		waitFor("simulation", () -> gd.statsMaxWin >= 0);
		long total = 0;
		// At least twelve pulls, continuing until some pull wins so the roundWin check runs at
		// least once. Credit after pull n is 100 - n, for example 99 after the first.
		for (int turn = 1; turn <= 12 || total == 0; turn++) {
			spin();
			assertEquals("" + (100 - turn), text(kos.gui.credit));
			int win = kos.getWin(kos.gui.wheels2array());
			total += win;
			if (win > 0) {
				assertEquals("" + win, text(kos.gui.roundWin));
			}
			assertEquals("" + total, text(kos.gui.totalWin));
		}
	}

	@Test
	public void payTableLooksUpThreeThenTwoThenOneReel() {
		// reel positions: reel 1 seven 6, cherry 3, orange 0; reel 2 seven_orange 3, cherry 0, plum 1; reel 3 seven_bar 14, bell 0
		assertEquals(200, kos.getWin(new int[] {6, 3, 14}));
		// {3,0,0} is cherry, cherry, bell, and two cherries pay 5. {3,1,0} is cherry, plum, bell,
		// and one cherry pays 2. {0,0,0} starts with orange and pays nothing.
		assertEquals(5, kos.getWin(new int[] {3, 0, 0}));
		assertEquals(2, kos.getWin(new int[] {3, 1, 0}));
		assertEquals(0, kos.getWin(new int[] {0, 0, 0}));
	}

	@Test
	public void holdKeepsAReelOnlyAfterALosingTurnWithoutHolds() {
		startManualGame();
		// Right after gameBegin holdsCanCheck is still false, so the toggle is refused.
		assertFalse("no hold on the first turn", kos.gui.switchHold(0));
		do {
			spin();
		} while (kos.getWin(kos.gui.wheels2array()) > 0);
		// One hold is set through its button and one by clicking the reel itself; both must end up
		// selected.
		kos.gui.holds[0].performClick();
		kos.gui.wheels[1].performClick();
		assertTrue(kos.gui.isHold(0));
		assertTrue(kos.gui.isHold(1));
		assertEquals("HELD", text(kos.gui.holds[0]));
		// Held reels must stop where they were before the next pull.
		int[] before = kos.gui.wheels2array();
		spin();
		assertEquals(before[0], kos.gui.wheels[0].getCurrentItem());
		assertEquals(before[1], kos.gui.wheels[1].getCurrentItem());
		assertFalse("holds are released after a held turn", kos.gui.isHold(0));
		assertFalse("no hold right after a held turn", kos.gui.switchHold(2));
		kos.gui.holds[2].performClick();
		assertFalse(kos.gui.isHold(2));
		// At most 90 more pulls to reach a win, so the test cannot loop forever.
		for (int turn = 0; turn < 90 && kos.getWin(kos.gui.wheels2array()) == 0; turn++) {
			spin();
		}
		assertTrue(kos.getWin(kos.gui.wheels2array()) > 0);
		assertFalse("no hold after a win", kos.gui.switchHold(0));
	}

	@Test
	public void autoPlayRunsToGameOverAndTheStatisticsShowTheGame() {
		startManualGame();
		// A long click starts auto-play and the label becomes Auto; a plain click stops it, and
		// the unchanged credit after five more seconds proves no pull ran.
		kos.gui.pull.performLongClick();
		assertEquals("Auto", text(kos.gui.pull));
		idle(5000);
		kos.gui.pull.performClick();
		assertEquals("pull stops auto-play", "Pull", text(kos.gui.pull));
		long credit = gd.currentCredit;
		idle(5000);
		assertEquals(credit, gd.currentCredit);

		kos.gui.pull.performLongClick();
		waitFor("game over", () -> gd.currentCredit == 0 && "Game over".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Pull", text(kos.gui.pull));
		assertEquals(1, gd._stats_noOfGamesPlayed);
		assertEquals(gd.currentTotalCredit, gd._stats_highWin);
		// the score is the total win scaled 0-100 between the simulated min and max
		assertTrue(gd.statsMinWin <= gd.currentTotalCredit && gd.currentTotalCredit <= gd.statsMaxWin);
		// For example, min 20, max 220 and total 120 give (120 - 20) * 100 / 200 = 50; a total at
		// or below the min gives 0.
		long expected = (gd.currentTotalCredit > gd.statsMinWin) ? (gd.currentTotalCredit - gd.statsMinWin) * 100 / (gd.statsMaxWin - gd.statsMinWin) : 0;
		assertEquals(expected, gd.currentScore);
		assertEquals(gd.statsMinWin + " - " + gd.statsMaxWin, text(kos.gui.stats));
		kos.gui.pull.performClick();
		assertEquals("the next pull offers a new game", "Start a new game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// On the statistics screen, row 0 holds the games played and row 4 the high win. Menu item
		// index 2, once confirmed, brings the games count back to 0.
		menu("Stats");
		controller.pause().stop();
		ActivityController<KingOfSlotStats> stats = started(KingOfSlotStats.class);
		TableLayout table = find(stats.get(), TableLayout.class, null);
		assertEquals("1", text(((TableRow) table.getChildAt(0)).getChildAt(1)));
		assertEquals("" + gd.currentTotalCredit, text(((TableRow) table.getChildAt(4)).getChildAt(1)));
		shadowOf(stats.get()).clickMenuItem(2);
		yes();
		table = find(stats.get(), TableLayout.class, null);
		assertEquals("0", text(((TableRow) table.getChildAt(0)).getChildAt(1)));
	}

	@Test
	public void payListMenuShowsAndHidesThePayTable() {
		// The first call hides the pay table and the second shows it again.
		assertTrue(menu("Pay list"));
		assertEquals(View.GONE, kos.gui.payLists.getVisibility());
		menu("Pay list");
		assertEquals(View.VISIBLE, kos.gui.payLists.getVisibility());
	}

	@Test
	public void pauseSavesAndStartRestoresCreditAndReels() throws Exception {
		startManualGame();
		spin();
		spin();
		spin();
		int[] reels = kos.gui.wheels2array();
		// The activity is destroyed and the cached game data dropped, so the restored screen must
		// read everything back from saved preferences.
		controller.pause().stop().destroy();
		newProcess();
		KingOfSlot restored = Robolectric.buildActivity(KingOfSlot.class).setup().get();
		// 97 is 100 credits less the three pulls.
		assertEquals("97", text(restored.gui.credit));
		assertEquals(reels[0], restored.gui.wheels[0].getCurrentItem());
		assertEquals(reels[1], restored.gui.wheels[1].getCurrentItem());
		assertEquals(reels[2], restored.gui.wheels[2].getCurrentItem());
	}

	@Test
	public void quitFinishes() {
		menu("Quit");
		assertTrue(kos.isFinishing());
	}
}
