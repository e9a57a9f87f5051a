/*
 * Changes settings through the preferences screen and checks what the main screen does when it
 * resumes. Saving an alias, e-mail or password sets userDataChanged, and the game then registers
 * or updates the player with the server and reports the outcome in toasts. The tests cover
 * registration and update keeping the same id, a wrong password leading to a reset mail, no upload
 * when a field is empty or uploading is off, and sound and vibration following their check boxes.
 */
package com.lormerio.android.KingOfSlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.text.InputType;

import com.lormerio.android.shared.HttpTools;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends GameTestBase {

	ActivityController<KingOfSlotPreferences> settings;

	KingOfSlotPreferences openSettings() {
		menu("Settings");
		controller.pause().stop();
		settings = started(KingOfSlotPreferences.class);
		return settings.get();
	}

	/**
	 * Setting the text saves it, and the registered listener then marks the user data as changed.
	 */
	static void enter(KingOfSlotPreferences p, String key, String value) {
		((EditTextPreference) p.findPreference(key)).setText(value);
	}

	void backToGame() {
		// The settings screen is closed before the main screen resumes, which is when a marked
		// change is sent.
		settings.pause().stop().destroy();
		controller.restart().resume();
	}

	void enterUser(String alias, String email, String password) {
		KingOfSlotPreferences p = openSettings();
		enter(p, "user_alias", alias);
		enter(p, "user_email", email);
		enter(p, "user_password", password);
		backToGame();
	}

	/** Time for an upload, had one started, to be answered and shown. */
	static void giveTheServerTime() {
		idle(500);
		sleep(300);
		idle(500);
	}

	@Test
	public void newPlayerIsRegisteredThenUpdatedAndKeepsTheId() {
		KingOfSlotPreferences p = openSettings();
		assertTrue((((EditTextPreference) p.findPreference("user_password")).getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		// Pausing unregisters this screen's listener, so only the next settings screen records the
		// entered values.
		settings.pause();
		enterUser("Ann", "ann@example.org", "secret");
		waitFor("verification", () -> "Verification email has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		// A further resume of the main screen sends the update, after which the player has id 1
		// and counts as verified.
		controller.pause().stop().restart().resume();
		waitFor("update", () -> "Your user data updated ok.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, gd.userIdfr);
		assertTrue(gd.userIsVerified);

		// Old toasts are cleared so showedToast only sees toasts from the second change, which
		// must keep the same id.
		ShadowToast.reset();
		enterUser("Ann B", "ann@example.org", "secret");
		waitFor("a change is sent again", () -> ShadowToast.showedToast("Your user data updated ok."));
		assertEquals(1, gd.userIdfr);
	}

	@Test
	public void wrongPasswordAsksForAPasswordReset() {
		List<NameValuePair> user = new ArrayList<NameValuePair>();
		user.add(new BasicNameValuePair("name", "Bo"));
		user.add(new BasicNameValuePair("email", "bo@example.org"));
		user.add(new BasicNameValuePair("password", "right"));
		// The player is first registered directly with the right password; the server's status for
		// this call is asserted before the wrong password is entered.
		assertEquals(406, HttpTools.sendJson(KingOfSlotGameData.UrlLogUserData, user, gd.crypto).getStatusLine().getStatusCode());
		enterUser("Bo", "bo@example.org", "wrong");
		waitFor("wrong password", () -> ShadowToast.showedToast("Wrong password."));
		waitFor("reset", () -> "Password reset mail has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, gd.userIdfr);
	}

	@Test
	public void nothingIsSentWithAFieldEmptyOrUploadOff() {
		// An empty password keeps anything from being sent. Later the password is filled but
		// uploading is switched off, so again nothing is sent.
		enterUser("Cy", "cy@example.org", "");
		giveTheServerTime();
		KingOfSlotPreferences p = openSettings();
		enter(p, "user_password", "secret");
		((CheckBoxPreference) p.findPreference("upload_data")).setChecked(false);
		backToGame();
		giveTheServerTime();
		assertFalse(ShadowToast.showedToast("Verification email has been sent."));
		assertFalse(ShadowToast.showedToast("Your user data updated ok."));
	}

	@Test
	public void soundAndVibrationFollowTheirSettings() throws Exception {
		Field f = KingOfSlot.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		SoundPool sounds = (SoundPool) f.get(kos);
		Vibrator vibrator = (Vibrator) kos.getSystemService(Context.VIBRATOR_SERVICE);
		startManualGame();
		spin();
		// Sound and vibration start off, so the pull neither plays its sound nor vibrates.
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.pull));
		assertFalse(shadowOf(vibrator).getMilliseconds() > 0);

		KingOfSlotPreferences p = openSettings();
		((CheckBoxPreference) p.findPreference("game_sound")).setChecked(true);
		((CheckBoxPreference) p.findPreference("game_vibrate")).setChecked(true);
		backToGame();
		kos.gui.pull.performClick();
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.pull));
		// Once both are enabled, the same pull plays its sound and vibrates for 30 ms.
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
	}
}
