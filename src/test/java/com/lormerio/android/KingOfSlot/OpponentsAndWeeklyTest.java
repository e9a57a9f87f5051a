/*
 * Covers opponents and the weekly challenge from the new game screen to the statistics screen,
 * using the score server started by GameTestBase. Manual games with AI opponents are checked
 * through each opponent's reel row, whose last reel shows its running total. An AI client is
 * driven turn by turn on a fixed seed. Weekly games are fetched, auto-played until every challenge
 * row is hit, and ranked. The tests also check hit counting against set challenge rows, the
 * failure path with the server stopped, and the encrypted request and answer round trip.
 */
package com.lormerio.android.KingOfSlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lormerio.android.KingOfSlot.activities.KingOfSlotNewGame;
import com.lormerio.android.KingOfSlot.activities.KingOfSlotStats;
import com.lormerio.android.shared.Crypto;
import com.lormerio.android.shared.HttpTools;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class OpponentsAndWeeklyTest extends GameTestBase {

	/** The new game screen, opened from the menu while the main screen waits behind it. */
	KingOfSlotNewGame openNewGame() {
		// The main screen is paused and stopped as it would be behind the new screen; started then
		// opens the activity from the intent the menu fired.
		menu("New game");
		controller.pause().stop();
		return started(KingOfSlotNewGame.class).get();
	}

	void startWeeklyGame(KingOfSlotNewGame ng) {
		// The new game screen finishes only on a successful fetch, and the main screen then
		// resumes to start the week game.
		find(ng, Button.class, "Weekly challenge").performClick();
		waitFor("week game fetched", ng::isFinishing);
		controller.restart().resume();
	}

	/** Auto-play until all the challenge's rows are hit and the result is on the weekly rank. */
	void playWeeklyGame(int results) {
		// results is how many ranked results the game data must hold once this game is stored, 1
		// after the first weekly game and 2 after the second.
		kos.gui.pull.performLongClick();
		waitFor("weekly rank", () -> "You are on the weekly rank, good game.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("hall of fame", () -> gd._wg_prop.containsKey("_wg_n." + results));
	}

	@Test
	public void newGameWithTwoOpponentsShowsTheirSpinningRowsAndTotals() {
		KingOfSlotNewGame ng = openNewGame();
		find(ng, RadioButton.class, "2").performClick();
		find(ng, Button.class, "Manual game").performClick();
		// A manual game needs no server, so the screen finishes at once.
		assertTrue(ng.isFinishing());
		controller.restart().resume();
		waitFor("simulation", () -> gd.statsMaxWin >= 0);
		assertEquals(2, gd._op_list.size());
		assertEquals(2, kos.gui.clientViews.getChildCount());
		long[] totals = new long[2];
		boolean[] moved = new boolean[2];
		for (int turn = 0; turn < 6; turn++) {
			// Snapshot of both opponents' reels, to tell whether they moved during the pull.
			int[][] before = {reels(0), reels(1)};
			spin();
			for (int op = 0; op < 2; op++) {
				int[] after = reels(op);
				// Accumulated over six pulls, because a single pull may leave every reel where it
				// was.
				moved[op] |= (after[0] != before[op][0]) || (after[1] != before[op][1]) || (after[2] != before[op][2]);
				totals[op] += kos.getWin(after);
				// The last child of an opponent's row holds a reel whose position is that
				// opponent's running total, scored with the same pay table as the player.
				WheelView totalWin = find(row(op).getChildAt(row(op).getChildCount() - 1), WheelView.class, null);
				assertEquals(totals[op], totalWin.getCurrentItem());
			}
		}
		assertTrue(moved[0] && moved[1]);
	}

	@Test
	public void aiClientSpinsItsReelsToTheBestTurnOfTheGamesSeed() {
		KingOfSlotAIClient client = new KingOfSlotAIClient(kos);
		// game 26: choosing its best turns removes turns below the chosen one in a round
		client.newGame(26);
		aTurn turn;
		int turnNo = 0;
		do {
			// Turns are numbered from 1, and 2.5 s lets the reels stop before positions are read.
			client.doTurn(++turnNo);
			idle(2500);
			turn = client.getTurn(turnNo);
			// In the client view's first row, children 0 to 2 are the reels and child 5 is the
			// total.
			ViewGroup row = (ViewGroup) ((ViewGroup) client.getClientView()).getChildAt(0);
			for (int i = 0; i < 3; i++) {
				assertEquals(turn.rwheels[i], ((WheelView) row.getChildAt(i)).getCurrentItem());
			}
			assertEquals(turn.totalwin, ((WheelView) row.getChildAt(5)).getCurrentItem());
		} while (turn.totalwin == 0);
	}

	ViewGroup row(int op) {
		return (ViewGroup) ((ViewGroup) kos.gui.clientViews.getChildAt(op)).getChildAt(0);
	}

	int[] reels(int op) {
		int[] items = new int[3];
		for (int i = 0; i < 3; i++) {
			items[i] = ((WheelView) row(op).getChildAt(i)).getCurrentItem();
		}
		return items;
	}

	@Test
	public void weeklyChallengeCountsHitsEndsWhenAllAreHitAndRanksBestFirst() {
		startWeeklyGame(openNewGame());
		assertEquals(KingOfSlotGameData._TYPE_WEEK_GAME, gd._ctrl_gameType);
		TableLayout table = (TableLayout) kos.gui.clientViews.getChildAt(0);
		// One table row per challenge row, three in all.
		assertEquals(3, table.getChildCount());
		playWeeklyGame(1);
		for (int row = 0; row < 3; row++) {
			TableRow tr = (TableRow) table.getChildAt(row);
			// Column 4 is the hits required and column 6 the hits counted; after the game each row
			// must have reached its target.
			int toHit = Integer.parseInt(((TextView) tr.getChildAt(4)).getText().toString());
			int hit = Integer.parseInt(((TextView) tr.getChildAt(6)).getText().toString());
			assertTrue(hit >= toHit);
		}
		long first = gd.currentTotalCredit;

		// Confirming a new game after a finished weekly game opens the new game screen again.
		kos.gui.pull.performClick();
		yes();
		controller.pause().stop();
		startWeeklyGame(started(KingOfSlotNewGame.class).get());
		playWeeklyGame(2);
		long second = gd.currentTotalCredit;

		menu("Stats");
		controller.pause().stop();
		ActivityController<KingOfSlotStats> stats = started(KingOfSlotStats.class);
		TableLayout rank = find(stats.get(), TableLayout.class, null);
		// A header row and one row per weekly game, best first, with the total win in column 2.
		assertEquals(3, rank.getChildCount());
		assertEquals("" + Math.max(first, second), ((TextView) ((TableRow) rank.getChildAt(1)).getChildAt(2)).getText().toString());
		assertEquals("" + Math.min(first, second), ((TextView) ((TableRow) rank.getChildAt(2)).getChildAt(2)).getText().toString());
	}

	@Test
	public void weeklyGameWithTheServerStoppedTellsThePlayerAndStartsNothing() throws Exception {
		// With the server stopped the fetch fails: the error text appears, the screen stays open
		// and the game type is still manual.
		server.stop();
		KingOfSlotNewGame ng = openNewGame();
		find(ng, Button.class, "Weekly challenge").performClick();
		waitFor("error shown", () -> find(ng, TextView.class, "The weekly challenge could not be fetched.") != null);
		assertFalse(ng.isFinishing());
		assertEquals(KingOfSlotGameData._TYPE_MANUAL_GAME, gd._ctrl_gameType);
	}

	@Test
	public void weeklyHitCountsARowOnlyWhenEachOfItsReelsShowsItsSymbol() {
		// Challenge rows are written straight into the properties: .w lists the symbols wanted on
		// each reel in order, with alternatives for one reel joined by commas, and .cnt is the
		// hits needed.
		gd._ctrl_gameType = KingOfSlotGameData._TYPE_WEEK_GAME;
		gd._wg_prop.putString("_wgChallange.1.w", "6");     // cherry on reel 1
		gd._wg_prop.putString("_wgChallange.1.cnt", "2");
		gd._wg_prop.putString("_wgChallange.2.w", "6,4");   // cherry on reel 1, plum or plum_bar on reel 2
		gd._wg_prop.putString("_wgChallange.2.cnt", "1");
		aTurn turn = new aTurn(3);
		// This turn hits both rows: cherry on reel 1 matches row 1, and cherry plus plum_bar
		// matches row 2. The next turn has cherry on reel 2 and hits only row 1, so the counts end
		// at 2 and 1.
		turn.rwheels = new int[] {3, 6, 0};                 // cherry, plum_bar, bell
		gd.turnEnded(kos, turn);
		turn.rwheels = new int[] {3, 0, 0};                 // cherry, cherry, bell
		gd.turnEnded(kos, turn);
		assertEquals("2", gd._wg_prop.getString("_wgPlayedGames.1.cnt"));
		assertEquals("1", gd._wg_prop.getString("_wgPlayedGames.2.cnt"));
	}

	@Test
	public void serverRequestsAndAnswersMakeTheEncryptedRoundTrip() throws Exception {
		// Non-ASCII text must survive encrypt, hex, unhex and decrypt. A real week game request
		// with user -1 must then decrypt to an answer that holds a challenge row.
		Crypto crypto = gd.crypto;
		String text = "{\"name\":\"Åse Ærø\"}";
		assertEquals(text, new String(crypto.myDecrypt(Crypto.hex2Byte(Crypto.toHex(crypto.myEncrypt(text)))), "utf-8"));
		List<NameValuePair> request = new ArrayList<NameValuePair>();
		request.add(new BasicNameValuePair("idfrUser", "-1"));
		HttpResponse response = HttpTools.sendJson(KingOfSlotGameData.UrlGetWeekGame, request, crypto);
		JSONObject json = HttpTools.HttpResponse2Json(response, crypto);
		assertTrue(json.has("_wgChallange.1.w"));
	}
}
