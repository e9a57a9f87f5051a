package com.lormerio.android.KingOfSlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kosserver.ScoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the score server stand-in and the launcher activity on a fresh install, as a player opens it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	ScoreServer server;
	ActivityController<KingOfSlot> controller;
	KingOfSlot kos;
	KingOfSlotGameData gd;

	@Before
	public void startGame() throws Exception {
		server = new ScoreServer();
		// The server runs before the activity starts, so its first requests can be answered.
		server.pointGameAtThis();
		// Drops game data kept by an earlier test, so this one reads it from its own preferences.
		newProcess();
		controller = Robolectric.buildActivity(KingOfSlot.class).setup();
		kos = controller.get();
		gd = KingOfSlotGameData.getGameData(kos);
		// A test begins only after the first simulation, once statsMaxWin is no longer negative.
		waitFor("first simulation", () -> gd.statsMaxWin >= 0);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** The game data is kept for the process: a new process reads it again from the preferences. */
	static void newProcess() throws Exception {
		// The name must match the private static field that holds the kept game data.
		Field f = KingOfSlotGameData.class.getDeclaredField("kosgd");
		f.setAccessible(true);
		f.set(null, null);
	}

	static void idle(long ms) {
		// Works in 100-ms steps, rounding up: idle(250) advances the looper 300 ms. The short real
		// sleeps give background threads time to run.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(2);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Fails with the given text after 60 s of real time.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			// Advances the main looper clock, so posted and delayed UI work runs while the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(1);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first pull on a fresh install offers a new game; yes starts it and its simulation. */
	void startManualGame() {
		kos.gui.pull.performClick();
		yes();
		waitFor("simulation", () -> gd.statsMaxWin >= 0);
	}

	/** A pull, and time for the reels (and the opponents' reels) to stop. */
	void spin() {
		kos.gui.pull.performClick();
		idle(3000);
	}

	/** The first view of that type, or with that text, in a screen. */
	static <T extends View> T find(View root, Class<T> type, String text) {
		// The text is compared only when one is given, and the view is then cast to TextView.
		if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
			return type.cast(root);
		}
		// Searches depth-first, children in order, so the first match in layout order wins.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static <T extends View> T find(Activity activity, Class<T> type, String text) {
		return find(activity.getWindow().getDecorView(), type, text);
	}

	boolean menu(String title) {
		RoboMenu menu = new RoboMenu(kos);
		// The menu is built fresh on each call. A title that is not found fails the test.
		kos.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				return kos.onOptionsItemSelected(item);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The activity that the main screen started, opened. */
	<T extends Activity> ActivityController<T> started(Class<T> type) {
		// Takes the next started activity and checks its class before opening it with the same
		// intent.
		Intent intent = shadowOf(kos).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}
}
