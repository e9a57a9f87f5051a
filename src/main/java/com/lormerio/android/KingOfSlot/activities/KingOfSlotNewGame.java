/*
 * Offers a manual game against 0 to 3 opponents or a weekly challenge fetched from the server.
 * Both paths end in startGame, which writes the game type and a start flag into the shared game
 * data, saves it and finishes. The main screen then acts on those flags when it resumes. The
 * weekly path is asynchronous: the button stays disabled while getServerWeekGame works, and the
 * handler either starts the game or shows an error and enables the button again.
 */
package com.lormerio.android.KingOfSlot.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lormerio.android.KingOfSlot.KingOfSlotGameData;
import com.lormerio.android.KingOfSlot.R;
import com.lormerio.android.shared.GuiTools;
import com.lormerio.shared.math.Random;

/** New game: a manual game with 0-3 AI opponents, or the weekly challenge. */
public class KingOfSlotNewGame extends Activity implements View.OnClickListener {

	/**
	 * Shared game data from getGameData; everything written here is what the main screen later
	 * reads.
	 */
	private KingOfSlotGameData gd = null;

	RadioGroup opponents = null;
	Button manualGame = null;
	Button weeklyGame = null;
	TextView message = null;

	private final Handler weekGameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any arg1 other than 200 counts as a failed fetch and leaves this screen open.
			if (msg.arg1 == 200) {
				startGame(KingOfSlotGameData._TYPE_WEEK_GAME);
			} else {
				message.setText(R.string.ng_no_week_game);
				weeklyGame.setEnabled(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		gd = KingOfSlotGameData.getGameData(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setId(GuiTools.getGuiId());
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(this);
		tv.setId(GuiTools.getGuiId());
		tv.setText(R.string.ng_opponents);
		layout.addView(tv);

		opponents = new RadioGroup(this);
		opponents.setId(GuiTools.getGuiId());
		opponents.setOrientation(LinearLayout.HORIZONTAL);
		// Buttons are added for 0 to 3, so a button's child index equals its opponent count.
		for (int i=0; i<=3; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setId(GuiTools.getGuiId());
			rb.setText("" + i);
			opponents.addView(rb);
		}
		// Checking the first button, 0 opponents, ensures a checked button always exists for the
		// index lookup in onClick.
		opponents.check(opponents.getChildAt(0).getId());
		layout.addView(opponents);

		manualGame = new Button(this);
		manualGame.setId(GuiTools.getGuiId());
		manualGame.setText(R.string.ng_manual_game);
		manualGame.setOnClickListener(this);
		layout.addView(manualGame);

		weeklyGame = new Button(this);
		weeklyGame.setId(GuiTools.getGuiId());
		weeklyGame.setText(R.string.ng_weekly_game);
		weeklyGame.setOnClickListener(this);
		layout.addView(weeklyGame);

		message = new TextView(this);
		message.setId(GuiTools.getGuiId());
		layout.addView(message);

		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		if (v == manualGame) {
			Random rand = new Random();
			rand.setSeed(System.currentTimeMillis());
			// The count is the checked button's position in the group; for example, the third
			// button, labelled 2, gives 2 opponents.
			int count = opponents.indexOfChild(findViewById(opponents.getCheckedRadioButtonId()));
			// Cleared first so opponents from an earlier game do not carry over.
			gd._op_list.clear();
			for (int i=0; i<count; i++) {
				// the last word of the name is the opponent's level 0-9
				gd._op_list.add("AI " + rand.nextInt(10));
			}
			startGame(KingOfSlotGameData._TYPE_MANUAL_GAME);
		} else if (v == weeklyGame) {
			// Disabled so a second request cannot start while one is pending; only the failure
			// path enables it again.
			weeklyGame.setEnabled(false);
			message.setText("");
			gd.getServerWeekGame(weekGameHandler);
		}
	}

	private void startGame(int gameType) {
		gd._ctrl_gameType = gameType;
		gd._ctrl_startNewGame = true;
		gd.save();
		finish();
	}
}
