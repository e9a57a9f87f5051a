/*
 * Holds the slot game's state: the current game's counters, lifetime statistics, user account
 * settings, an opponent list and the weekly-challenge properties. It mirrors all of it to the
 * default SharedPreferences. One shared instance is loaded from preferences when it is built. A
 * game changes it through gameBegin, then turnBegin and turnEnded for each turn, then gameEnded.
 * save writes it back, clearing the store before rewriting every field. Behaviour branches on
 * _ctrl_gameType: manual games spend credit and feed the statistics, while week games count
 * challenge hits in _wg_prop and push results to the server. Each server call runs on its own new
 * thread, passes the shared Crypto to HttpTools, and reports back through a Handler message of
 * type MSG_USER_STATUS.
 */
package com.lormerio.android.KingOfSlot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.lormerio.android.shared.Crypto;
import com.lormerio.android.shared.DataTools;
import com.lormerio.android.shared.HttpTools;
import com.lormerio.android.shared.NetWorkTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KingOfSlotGameData {

	/**
	 * Values of _ctrl_gameType that turnBegin, turnEnded and gameEnded switch on; the bar type has
	 * empty branches in all three, so it changes no state here.
	 */
	public static final int _TYPE_BAR_GAME = 1;
	public static final int _TYPE_WEEK_GAME = 2;
	public static final int _TYPE_MANUAL_GAME = 3;

	/**
	 * Shared instance returned by getGameData; it is built once, with the context of the first
	 * call.
	 */
	private static KingOfSlotGameData kosgd = null;

	/**
	 * One Crypto shared by every HttpTools request and response decode in this class.
	 */
	final Crypto crypto = new Crypto("CRYPTO_KEY_PLACEHOLDER".getBytes()); 
	
	
	/**
	 * Credit given at gameBegin. isRunning counts a game as in progress only while credit is
	 * strictly between zero and this value, so a freshly begun game at 100 is not running until a
	 * manual turn takes it to 99.
	 */
	public static long _gameRounds = 100;

	/**
	 * Keys into _wg_prop, all starting with "_wg" so updateInstanceVariables reloads them from
	 * preferences; per-challenge keys add a number and suffix, e.g. "_wgChallange.1.w" or
	 * "_wgPlayedGames.1.cnt".
	 */
	public static String _wgYear  = "_wgYear";
	public static String _wgWeekNo  = "_wgWeekNo";
	public static String _wgWeekDay  = "_wgWeekDay";
	public static String _wgPlayedGames  = "_wgPlayedGames";
	public static String _wgChallange  = "_wgChallange";
	public static String _wgCredit  = "_wgCredit";
	public static String _wgFinis  = "_wgFinis";
	
	/**
	 * Persisted under the preference key "test_bluetooth" rather than its field name.
	 */
	public static boolean _testBluetooth = false;

	
	/**
	 * Endpoints posted to by getServerWeekGame, updateServerUserData, resetServerUserPassword,
	 * maintainWeeklyRank and getServerWeeklyRank respectively.
	 */
	public static String UrlGetWeekGame = "http://kos-server.example/KOS/apps/getWeekGame.php";
	public static String UrlLogUserData = "http://kos-server.example/KOS/apps/userEdit.php";
	public static String UrlUserReset = "http://kos-server.example/KOS/apps/userReset.php";
	public static String UrlWeeklyUpdate = "http://kos-server.example/KOS/apps/weeklyUpdate.php";
	public static String UrlWeeklyRank = "http://kos-server.example/KOS/apps/weeklyRank.php";
	
	/**
	 * Needed for the preference store and for NetWorkTools' network availability checks before
	 * each upload.
	 */
	private Context context = null;
	private SharedPreferences sp = null;

	/**
	 * Control flags are persisted like the game fields, so the chosen game type survives a restart
	 * (default is the manual game).
	 */
	public boolean _ctrl_startNewGame = false;
	public int _ctrl_gameType = 0;
	
	public long currentGameId = 0;
	public long currentCredit = 0;
	public long currentTotalCredit = 0;
	public long currentWin = 0;
	public long currentScore = 0;
	public long currentTurnNo = 0;
	public boolean canHold = false;
	
	/**
	 * -1 means no value yet; gameBegin resets both to -1 and save/load keep them, but nothing in
	 * this class raises them.
	 */
	public long statsMinWin = -1;
	public long statsMaxWin = -1;

	/**
	 * Lifetime statistics, changed only by gameEnded for manual games and kept across restarts
	 * through save.
	 */
	public long _stats_noOfGamesPlayed = 0;
	public long _stats_avgGameScore = 0;
	public long _stats_totalWins = 0;
	public long _stats_avgWins = 0;
	public long _stats_highScore = 0;
	public long _stats_highWin = 0;

	
	public String user_alias = "";
	public String user_email = "";
	/**
	 * Email and password last accepted by the server, sent as "oldemail"/"oldpassword" so an
	 * edited account can still be matched; snapshot at construction and advanced after a 200 or
	 * 406 reply.
	 */
	private String user_email_old = "";
	public String user_password = "";
	private String user_password_old = "";

	public boolean game_sound = false;
	public boolean game_vibrate = false;
	public boolean upload_data = true;
	public boolean userDataChanged = false;
	public boolean userIsVerified = false;

	/**
	 * Server-assigned user id, -1 when unknown; set from a 200 reply, reset to -1 on 406, and sent
	 * as "idfrUser" on the weekly calls.
	 */
	public long userIdfr = -1;

	/**
	 * Opponent entries as strings, persisted as "_oppnent_1", "_oppnent_2" and so on in list
	 * order.
	 */
	public ArrayList _op_list = new ArrayList();

	/**
	 * String bundle for the weekly game: challenge definitions, played counters, best credit and
	 * rank list; every key starting with "_wg" is saved and restored.
	 */
	public Bundle _wg_prop = new Bundle();


	
	/**
	 * Loads state first, then snapshots email and password as the "old" values, so later edits can
	 * be sent alongside what the server knew.
	 */
	public KingOfSlotGameData (Context context) {
		this.context = context;	
		this.sp = PreferenceManager.getDefaultSharedPreferences(context);
		updateInstanceVariables();
		user_email_old = user_email;
		user_password_old = user_password;
	}
	
	/**
	 * The context passed to any later call is ignored once the instance exists.
	 */
	public static KingOfSlotGameData getGameData(Context context) {
		if (kosgd==null) {
			kosgd = new KingOfSlotGameData(context);
		}
		return kosgd;
	}
	
	/**
	 * Reads an int, and if the stored value has another type, re-reads it as a string and parses
	 * it; if both fail, def is returned unchanged.
	 */
	private static int getInt(SharedPreferences sp, String name, int def) {
		try { def = sp.getInt(name, def); } catch (Throwable t) { try { def = Integer.parseInt(sp.getString(name, ""+def));} catch (Throwable t2) { }}
		return def;
	}

	/**
	 * Same fallback for longs. For example, save stores "_stats_noOfGamesPlayed" as the string
	 * "7"; getLong fails on the type, and the string path parses 7 back.
	 */
	private static long getLong(SharedPreferences sp, String name, long def) {
		try { def = sp.getLong(name, def); } catch (Throwable t) { try { def = Long.parseLong(sp.getString(name, ""+def));} catch (Throwable t2) { }}
		return def;
	}

	/**
	 * No fallback: a value of the wrong type yields the default.
	 */
	private static boolean getBoolean(SharedPreferences sp, String name, boolean def) {
		try { def = sp.getBoolean(name, def); } catch (Throwable t) {}
		return def;
	}
	
	private static String getString(SharedPreferences sp, String name, String def) {
		try { def = sp.getString(name, def); } catch (Throwable t) {}
		return def;
	}

	/**
	 * Prints every raw preference entry to standard output, one "key -> value" line each.
	 */
	private void dump(String title, SharedPreferences sp) {
		if (title!=null) { System.out.println(title); }
		Map allPref = sp.getAll();
	    for (Iterator it = allPref.keySet().iterator(); it.hasNext();) {
	        Object key = it.next();
	        System.out.println(key+" -> "+allPref.get(key));
	        
	    }
	}

	/**
	 * Prints the in-memory game and settings fields with the password masked; statistics and
	 * weekly properties are not included.
	 */
	public void dump(String title) {
		if (title!=null) { System.out.println(title); }
        System.out.println("Gamedata:");
        System.out.println("currentGameId         :"+currentGameId);
        System.out.println("currentCredit         :"+currentCredit);
        System.out.println("currentTotalCredit    :"+currentTotalCredit);
        System.out.println("currentWin            :"+currentWin);
        System.out.println("currentScore          :"+currentScore);
        System.out.println("currentTurnNo         :"+currentTurnNo);
        System.out.println("canHold               :"+canHold);
        System.out.println("statsMinWin           :"+statsMinWin);
        System.out.println("statsMaxWin           :"+statsMaxWin);
        System.out.println("Settings:");
        System.out.println("user_alias            :"+user_alias);
        System.out.println("user_email            :"+user_email);
        System.out.println("user_password         :"+"****");
        System.out.println("game_sound            :"+game_sound);
        System.out.println("game_vibrate          :"+game_vibrate);
        System.out.println("upload_data           :"+upload_data);		
	}
	
	/**
	 * Reloads every field from preferences. A Throwable part-way is only printed, leaving the
	 * fields after that point at their previous values. currentGameId defaults to the current
	 * time, so a first launch gets a time-based id.
	 */
	public void updateInstanceVariables() {
		try {
			this._ctrl_startNewGame = getBoolean(sp, "_ctrl_startNewGame", false);
			this._ctrl_gameType = getInt(sp, "_ctrl_gameType", KingOfSlotGameData._TYPE_MANUAL_GAME);
			
			this.currentGameId = getLong(sp, "currentGameId", System.currentTimeMillis());
			this.currentCredit = getLong(sp, "currentCredit", 0);
			this.currentTotalCredit = getLong(sp, "currentTotalCredit", 0);
			this.currentWin = getLong(sp, "currentWin", 0);
			this.currentScore = getLong(sp, "currentScore", 0);
			this.currentTurnNo = getLong(sp, "currentTurnNo", 0);
			this.canHold = getBoolean(sp, "canHold", false);
			
			this.statsMinWin = getLong(sp, "statsMinWin", -1);
			this.statsMaxWin = getLong(sp, "statsMaxWin", -1);

			this.user_alias = getString(sp, "user_alias", "");
			this.user_email = getString(sp, "user_email", "");
			this.user_password = getString(sp, "user_password", "");
			this.userIdfr = getLong(sp, "userIdfr", -1);
			
			this.game_sound = getBoolean(sp, "game_sound", false);
			this.game_vibrate = getBoolean(sp, "game_vibrate", false);
			this.upload_data = getBoolean(sp, "upload_data", true);
			this.userDataChanged = getBoolean(sp, "userDataChanged", false);
			this.userIsVerified = getBoolean(sp, "userIsVerified", false);
			
			this._stats_noOfGamesPlayed = getLong(sp, "_stats_noOfGamesPlayed", 0);
			this._stats_avgGameScore = getLong(sp, "_stats_avgGameScore", 0);
			this._stats_totalWins = getLong(sp, "_stats_totalWins", 0);
			this._stats_avgWins = getLong(sp, "_stats_avgWins", 0);
			this._stats_highScore = getLong(sp, "_stats_highScore", 0);
			this._stats_highWin = getLong(sp, "_stats_highWin", 0);
			
			// The stored flag is read and then forced off, so _testBluetooth is false after every
			// load.
			this._testBluetooth = getBoolean(sp, "test_bluetooth", false);
			this._testBluetooth = false;

			// Opponents are read from index 1 upward and stop at the first missing key, so a gap
			// such as a missing "_oppnent_2" drops every later entry.
			if (this._op_list==null) { this._op_list = new ArrayList(); } else { this._op_list.clear(); };
			int i=1;
			String oppdata = null;
			while ((oppdata=getString(sp, "_oppnent_"+i,null))!=null) {
				this._op_list.add(oppdata);
				i++;
			}
			
			// Rebuilds the weekly bundle from every preference whose key starts with "_wg",
			// converting each value with toString, so everything in it comes back as a string.
			if (this._wg_prop==null) { this._wg_prop = new Bundle(); } else { this._wg_prop.clear(); };
			{
				Map allPref = sp.getAll();
			    String name = null;
				for (Iterator it = allPref.keySet().iterator(); it.hasNext();) {
			        Object key = it.next();
			        name = key.toString();
			        if (name.startsWith("_wg")) {
			        	this._wg_prop.putString(key.toString(), allPref.get(key).toString());
			        }
			    }
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Because the editor is cleared first, any preference not rewritten below is deleted,
	 * including _wg keys no longer in the bundle and opponent indexes beyond the list size. The
	 * method locks the instance, the same monitor getServerWeeklyRank's callback holds while
	 * rewriting rank entries.
	 */
	public synchronized void save() {
		try {
			SharedPreferences.Editor prefEditor = sp.edit();
			prefEditor.clear();
			prefEditor.putBoolean("_ctrl_startNewGame", _ctrl_startNewGame);
			prefEditor.putInt("_ctrl_gameType", _ctrl_gameType);

			prefEditor.putLong("currentGameId", currentGameId);
			prefEditor.putLong("currentCredit", currentCredit);
			prefEditor.putLong("currentTotalCredit", currentTotalCredit);
			prefEditor.putLong("currentWin", currentWin);
			prefEditor.putLong("currentScore", currentScore);
			prefEditor.putLong("currentTurnNo", currentTurnNo);
			prefEditor.putBoolean("canHold", canHold);

			prefEditor.putLong("statsMinWin", statsMinWin);
			prefEditor.putLong("statsMaxWin", statsMaxWin);
			
			prefEditor.putString("user_alias", user_alias);
			prefEditor.putString("user_email", user_email);
			prefEditor.putString("user_password", user_password);
			prefEditor.putBoolean("game_sound", game_sound);
			prefEditor.putBoolean("game_vibrate", game_vibrate);
			prefEditor.putBoolean("upload_data", upload_data);
			prefEditor.putBoolean("userDataChanged", userDataChanged);
			prefEditor.putBoolean("userIsVerified", userIsVerified);
			prefEditor.putLong("userIdfr", userIdfr);

			prefEditor.putBoolean("test_bluetooth", _testBluetooth);
			
			// Stored as a string, unlike the other statistics; getLong's string fallback reads it
			// back.
			prefEditor.putString("_stats_noOfGamesPlayed", ""+_stats_noOfGamesPlayed);
			prefEditor.putLong("_stats_avgGameScore", _stats_avgGameScore);
			prefEditor.putLong("_stats_totalWins", _stats_totalWins);
			prefEditor.putLong("_stats_avgWins", _stats_avgWins);
			prefEditor.putLong("_stats_highScore", _stats_highScore);
			prefEditor.putLong("_stats_highWin", _stats_highWin);


			// Indexes are written 1-based to match the reader in updateInstanceVariables.
			for (int i=0; (_op_list!=null && i<_op_list.size()); i++) {
				prefEditor.putString("_oppnent_"+(i+1), _op_list.get(i).toString());
			}
			
			
			for (Iterator<String> it = this._wg_prop.keySet().iterator(); it.hasNext(); ) {
				Object key = it.next();
				prefEditor.putString(key.toString(), _wg_prop.getString(key.toString()));
			}
			
			// commit writes synchronously before returning; failures inside the try are only
			// printed.
			prefEditor.commit();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	public boolean isRunning() {
		return (currentCredit<_gameRounds && currentCredit>0);
	}

	/**
	 * Refills credit and clears the per-game counters. For a week game it then starts an
	 * asynchronous rank refresh, whose result arrives later on another thread. It zeroes each
	 * challenge's played counter from 1 up to the first missing "_wgChallange.N.cnt", and sets the
	 * TextView tagged with the same key to "0". The final save persists the reset.
	 */
	public synchronized void gameBegin(KingOfSlot kos) {

		currentCredit = _gameRounds;
		currentTotalCredit = 0;
		currentWin = 0;
		currentScore = 0;
		currentTurnNo = 0;
		this.canHold = false;
		
		this.statsMinWin=-1;
		this.statsMaxWin=-1;
		
		switch (_ctrl_gameType) {
		
		case KingOfSlotGameData._TYPE_BAR_GAME: {
			
		} break;

		case KingOfSlotGameData._TYPE_WEEK_GAME: {
			
			getServerWeeklyRank(this._wg_prop);
			
			int cno=1;
			View v = null;
			while (this._wg_prop.getString(_wgChallange + "." + cno + ".cnt")!=null) {
				this._wg_prop.putString(_wgPlayedGames + "." + cno + ".cnt", "0"); 
				v = kos.gui.clientViews.findViewWithTag(_wgPlayedGames + "." + cno + ".cnt");
				if (v!=null) {
					((TextView)v).setText("0");
				}
				cno++;
			}
		} break;
		}
		this.save();
	}


	/**
	 * A manual turn costs one credit and counts a turn; a week turn only counts, so week games
	 * never reduce credit here.
	 */
	public void turnBegin(Context context, aTurn turn) {
		
		switch (_ctrl_gameType) {
		
		case KingOfSlotGameData._TYPE_BAR_GAME: {
			
		} break;

		case KingOfSlotGameData._TYPE_WEEK_GAME:
			currentTurnNo++;
			break;

		case KingOfSlotGameData._TYPE_MANUAL_GAME:
			currentCredit--;
			currentTurnNo++;
			break;
		}
	}

	/**
	 * On a win the turn's totals replace the game's. Without a win, a hold is offered only if this
	 * turn did not already use one, so holds cannot chain over two turns.
	 */
	public void turnEnded(KingOfSlot kos, aTurn turn) {

		switch (_ctrl_gameType) {
		
		case KingOfSlotGameData._TYPE_BAR_GAME: {
			
		} break;

		case KingOfSlotGameData._TYPE_WEEK_GAME:
			if (turn.roundwin>0) {
				this.canHold = false;
				this.currentTotalCredit = turn.totalwin;
				this.currentWin  = turn.roundwin;
				this.currentScore  = turn.score;
			} else {
				if (turn.hasHold()) {
					this.canHold = false;
				} else {
					this.canHold = true;
				}
			}

			{ // registrer udfald vs Challenge
				int cno=1;
				int wno=0;
				int sym=0;
				String ch = null;
				// Each "_wgChallange.N.w" is a comma-separated list of symbol-group indexes, one
				// per reel in order. Token k matches when reel k's stopped symbol,
				// kos.reels[k][turn.rwheels[k]], is in kos.symbols.get(token). The loop stops at
				// the first missing challenge number.
				while ((ch=this._wg_prop.getString(_wgChallange + "." + cno + ".w"))!=null) {
					StringTokenizer st = new StringTokenizer(ch, ",");

					int wcnt = 0;
					int ecnt = 0;
					
					while (st.hasMoreElements()) {
						sym = Integer.parseInt(st.nextToken());
						ArrayList al = kos.symbols.get(sym);
						wno = kos.reels[wcnt][turn.rwheels[wcnt]];
						
						if (al.contains(wno)) {
							ecnt++;
						}
						
						wcnt++;

					}
				
					// A hit needs every listed reel to match. Example: "2,2,2" with all three
					// stopped symbols in group 2 gives wcnt 3 and ecnt 3, so
					// "_wgPlayedGames.N.cnt" goes from "0" to "1" and its tagged TextView shows
					// it.
					if (wcnt == ecnt) {
						int maxTurns = DataTools.getInt(this._wg_prop.get(_wgChallange + "." + cno + ".cnt"), 0);
						int cnt = DataTools.getInt(this._wg_prop.getString(_wgPlayedGames + "." + cno + ".cnt"), 0);
						
						cnt++;
						this._wg_prop.putString(_wgPlayedGames + "." + cno + ".cnt", ""+ cnt);

						View v = kos.gui.clientViews.findViewWithTag(_wgPlayedGames + "." + cno + ".cnt");
						if (v!=null) {
							((TextView)v).setText("" + cnt);
						}
						
						// A challenge hit also withdraws the hold offered above.
						canHold = false;
					}
					cno++;
				}
				
			}
						
			
			break;

		case KingOfSlotGameData._TYPE_MANUAL_GAME:
			if (turn.roundwin>0) {
				this.canHold = false;
				this.currentTotalCredit = turn.totalwin;
				this.currentWin  = turn.roundwin;
				this.currentScore  = turn.score;
			} else {
				if (turn.hasHold()) {
					this.canHold = false;
				} else {
					this.canHold = true;
				}
			}
			break;
		}
	}
	
	/**
	 * Folds the finished game into persistent state and saves it. For a week game the upload runs
	 * on another thread, so any _wgCredit it sets reaches preferences only at a later save.
	 */
	public void gameEnded(Handler gameHandler) {
		
		switch (_ctrl_gameType) {
		
		case KingOfSlotGameData._TYPE_BAR_GAME: {
			
		} break;

		case KingOfSlotGameData._TYPE_WEEK_GAME: {
			// The bare "_wgPlayedGames" key counts whole week games, separate from the
			// per-challenge "_wgPlayedGames.N.cnt" counters; a missing value counts as 0.
			int playedCount = DataTools.getInt(this._wg_prop.getString(_wgPlayedGames), 0) + 1;
			this._wg_prop.putString(_wgPlayedGames, ""+playedCount);

			maintainWeeklyRank(gameHandler);
		} break;

		case KingOfSlotGameData._TYPE_MANUAL_GAME:
			_stats_noOfGamesPlayed++;
			_stats_totalWins += currentTotalCredit;
			// Integer division: 250 total wins over 3 games gives 83.
			_stats_avgWins = _stats_totalWins / _stats_noOfGamesPlayed;
			if (_stats_noOfGamesPlayed>1) {
				// Running mean rebuilt from the previous one. Example: an average of 40 over 2
				// games plus a score of 70 gives (40*2+70)/3 = 50; truncation loss accumulates
				// over games.
				_stats_avgGameScore = (_stats_avgGameScore * (_stats_noOfGamesPlayed-1) + currentScore)/_stats_noOfGamesPlayed;
			} else {
				_stats_avgGameScore = currentScore;
			}
			_stats_highScore = Math.max(_stats_highScore, currentScore);
			_stats_highWin = Math.max(_stats_highWin, currentTotalCredit);
			break;
		}

		this.save();
	}

	/**
	 * Registers or updates the account on the server, if uploading is enabled. It re-reads alias,
	 * email and password from preferences, so values written there since the last load are used.
	 * Nothing is sent if any of them is blank or there is no network. On a first registration the
	 * old email is empty, so the current one is sent as both.
	 */
	public void updateServerUserData(final Handler gameHandler) {

		if (this.upload_data) {
			user_alias = sp.getString("user_alias", user_alias);
			user_email = sp.getString("user_email", user_email);
			user_password = sp.getString("user_password", user_password);
						
			if ( (user_alias.trim().length()==0) ||
				 (user_email.trim().length()==0) ||
			     (user_password.trim().length()==0) ) {

				// incomplete user data, nothing is sent
			} else {
				
				if (user_email_old==null || user_email_old.trim().length()==0) {
					user_email_old = user_email;
				}
				
				if (NetWorkTools.isNetworkAvailable(this.context)) {
					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("appVersion", ""+KingOfSlot.appVersion));

						nameValuePairs.add(new BasicNameValuePair("name", user_alias));
						nameValuePairs.add(new BasicNameValuePair("email", user_email));
						nameValuePairs.add(new BasicNameValuePair("oldemail", user_email_old));
						nameValuePairs.add(new BasicNameValuePair("password", user_password));
						nameValuePairs.add(new BasicNameValuePair("oldpassword", user_password_old));

						// Statuses other than 200, 406, 403 and 400 are ignored without a message.
						// Messages are posted from the worker thread, and the Handler delivers
						// them on its own looper.
						Executor ex = new ThreadPerTaskExecutor();
						ex.execute(new Runnable(){
							public void run() {
								try {
									HttpResponse response = HttpTools.sendJson(UrlLogUserData,nameValuePairs, crypto);
									if ((response!=null) && (response.getStatusLine().getStatusCode()==200)) {
										KingOfSlotGameData.this.userDataChanged = false;
										KingOfSlotGameData.this.userIsVerified = true;
										// The user id is parsed from the HTTP reason phrase. If it
										// is not a number, the flags above stay changed in memory,
										// but save and the message are skipped and the exception
										// is only printed.
										KingOfSlotGameData.this.userIdfr = Long.parseLong(response.getStatusLine().getReasonPhrase());
										user_email_old = user_email;
										user_password_old = user_password;

										save();
						
										Message msg = gameHandler.obtainMessage(KingOfSlot.MSG_USER_STATUS);
										msg.arg1 = response.getStatusLine().getStatusCode();
										msg.obj = "Your user data updated ok." ;
										gameHandler.sendMessage(msg);
									}
									// 406 means the account is not yet verified: the id is
									// cleared, but the current credentials still become the "old"
									// ones.
									if ((response!=null) && (response.getStatusLine().getStatusCode()==406)) {
										KingOfSlotGameData.this.userDataChanged = false;
										KingOfSlotGameData.this.userIsVerified = false;
										KingOfSlotGameData.this.userIdfr = -1;
										user_email_old = user_email;
										user_password_old = user_password;

										save();

										Message msg = gameHandler.obtainMessage(KingOfSlot.MSG_USER_STATUS);
										msg.arg1 = response.getStatusLine().getStatusCode();
										msg.obj = "Verification email has been sent." ;
										gameHandler.sendMessage(msg);
									}
									if ((response!=null) && (response.getStatusLine().getStatusCode()==403)) {
										Message msg = gameHandler.obtainMessage(KingOfSlot.MSG_USER_STATUS);
										msg.obj = "Wrong password." ;
										msg.arg1 = response.getStatusLine().getStatusCode();
										gameHandler.sendMessage(msg);
									}
									if ((response!=null) && (response.getStatusLine().getStatusCode()==400)) {
										Message msg = gameHandler.obtainMessage(KingOfSlot.MSG_USER_STATUS);
										msg.obj = "Sorry wrong user data has been suplied." ;
										msg.arg1 = response.getStatusLine().getStatusCode();
										gameHandler.sendMessage(msg);
									}

								} catch (Throwable t) {
									t.printStackTrace();
								}		
							}
						});
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

			}
		}

	}



	/**
	 * Requests a password reset with the same fields as the account update. Unlike that call it
	 * has no blank-field check, and only a 200 reply is reported to the handler.
	 */
	public void resetServerUserPassword(final Handler gameHandler) {

		if (this.upload_data) {
			user_alias = sp.getString("user_alias", user_alias);
			user_email = sp.getString("user_email", user_email);
			user_password = sp.getString("user_password", user_password);
		
			if (user_email_old==null || user_email_old.trim().length()==0) {
				user_email_old = user_email;
			}

			if (NetWorkTools.isNetworkAvailable(this.context)) {
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("appVersion", ""+KingOfSlot.appVersion));

					nameValuePairs.add(new BasicNameValuePair("name", user_alias));
					nameValuePairs.add(new BasicNameValuePair("email", user_email));
					nameValuePairs.add(new BasicNameValuePair("oldemail", user_email_old));
					nameValuePairs.add(new BasicNameValuePair("password", user_password));
					nameValuePairs.add(new BasicNameValuePair("oldpassword", user_password_old));

					
					Executor ex = new ThreadPerTaskExecutor();
					ex.execute(new Runnable(){
						public void run() {
							try {
								HttpResponse response = HttpTools.sendJson(UrlUserReset,nameValuePairs, crypto);
								if ((response!=null) && (response.getStatusLine().getStatusCode()==200)) {

									Message msg = gameHandler.obtainMessage(KingOfSlot.MSG_USER_STATUS);
									msg.arg1 = response.getStatusLine().getStatusCode();
									msg.obj = "Password reset mail has been sent." ;
									gameHandler.sendMessage(msg);								
								} 

							} catch (Throwable t) {
								t.printStackTrace();
							}		
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

		}

	}

	/**
	 * Uploads this game's total credit for the current week, if uploading is enabled and the
	 * network is up, unless the stored best "_wgCredit" is higher. A missing or non-numeric stored
	 * value becomes -1, and an equal credit still uploads. Example: stored 120 and new 90 skip the
	 * upload; stored 90 and new 120 send it.
	 */
	public void maintainWeeklyRank(final Handler gameHandler) {

		if (this.upload_data) {
		
			if (NetWorkTools.isNetworkAvailable(this.context)) {
				try {
					String nFinis = DataTools.getCurrentTimestamp();
					String oFinis = this._wg_prop.getString(KingOfSlotGameData._wgFinis);
					
					String tCredit = this._wg_prop.getString(KingOfSlotGameData._wgCredit);
					long nCredit = this.currentTotalCredit;
					long oCredit = -1;
					try { oCredit = Long.parseLong(tCredit); } catch (Throwable t) {}

					// The old and new finish timestamps are only printed here; the request below
					// takes a fresh timestamp.
					if (oCredit>nCredit) { 
						System.out.println("No web update");
						System.out.println("Finish o:" + oFinis + " t:" + nFinis);
						System.out.println("Credit o:" + oCredit + " t:" + nCredit);
						
					} else {


						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("appVersion", ""+KingOfSlot.appVersion));
						nameValuePairs.add(new BasicNameValuePair("idfrUser", ""+this.userIdfr));
						nameValuePairs.add(new BasicNameValuePair("year", this._wg_prop.getString(_wgYear)));
						nameValuePairs.add(new BasicNameValuePair("week", this._wg_prop.getString(_wgWeekNo)));
						nameValuePairs.add(new BasicNameValuePair("day", this._wg_prop.getString(_wgWeekDay)));
						nameValuePairs.add(new BasicNameValuePair("gameId", ""+this.currentGameId));
						nameValuePairs.add(new BasicNameValuePair("credit", ""+this.currentTotalCredit));
						nameValuePairs.add(new BasicNameValuePair("finis", DataTools.getCurrentTimestamp()));

						Executor ex = new ThreadPerTaskExecutor();
						ex.execute(new Runnable(){
							public void run() {
								try {
									HttpResponse response = HttpTools.sendJson(UrlWeeklyUpdate,nameValuePairs, crypto);
									// The reply counts only if it carries "idfr" and its "week"
									// equals the local "_wgWeekNo"; then the server's "maxcredit"
									// becomes the stored best, the handler is told, and the rank
									// list is refetched.
									if ((response!=null) && (response.getStatusLine().getStatusCode()==200)) {
										JSONObject json = HttpTools.HttpResponse2Json(response, crypto);
										if (json.has("idfr")) {
											String nWeek = json.getString("week");
											if (nWeek.equals(KingOfSlotGameData.this._wg_prop.getString(KingOfSlotGameData._wgWeekNo) ) ) {
												KingOfSlotGameData.this._wg_prop.putString(KingOfSlotGameData._wgCredit, json.getString("maxcredit"));
												
												Message msg = gameHandler.obtainMessage(KingOfSlot.MSG_USER_STATUS);
												msg.arg1 = response.getStatusLine().getStatusCode();
												msg.obj = "You are on the weekly rank, good game." ;
												gameHandler.sendMessage(msg);									
												getServerWeeklyRank(KingOfSlotGameData.this._wg_prop);
											}
										}
									} else {
										System.out.println("errror:" + HttpTools.HttpResponse2String(response, null));
									}

								} catch (Throwable t) {
									t.printStackTrace();
								}		
							}
						});
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}		
	}


	/**
	 * Fetches the weekly rank for the year, week and day held in wgprop, and rewrites its rank
	 * entries "_wg_n.N", "_wg_c.N", "_wg_y.N" and "_wg_w.N" on the worker thread. Old entries are
	 * removed from 1 up to the first missing "_wg_n.N", then the JSON keys "n.N", "c.N", "y.N" and
	 * "w.N" are copied from 1 up to the first missing "n.N". Example: 5 stored entries and 3
	 * returned leave entries 1 to 3, with 4 and 5 gone.
	 */
	public void getServerWeeklyRank(final Bundle wgprop) {
		if (NetWorkTools.isNetworkAvailable(this.context)) {
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("appVersion", ""+KingOfSlot.appVersion));
				nameValuePairs.add(new BasicNameValuePair("idfrUser", ""+this.userIdfr));
				nameValuePairs.add(new BasicNameValuePair("year", wgprop.getString(_wgYear)));
				nameValuePairs.add(new BasicNameValuePair("week", wgprop.getString(_wgWeekNo)));
				nameValuePairs.add(new BasicNameValuePair("day", wgprop.getString(_wgWeekDay)));

				Executor ex = new ThreadPerTaskExecutor();
				ex.execute(new Runnable(){
					public void run() {
						try {
							HttpResponse response = HttpTools.sendJson(UrlWeeklyRank,nameValuePairs, crypto);
							if ((response!=null) && (response.getStatusLine().getStatusCode()==200)) {
								JSONObject json = HttpTools.HttpResponse2Json(response, crypto);
								// Holds the instance lock so save, which takes the same lock,
								// cannot iterate the bundle while entries are removed and added; a
								// JSON entry missing one of its four keys throws and leaves the
								// list part-filled.
								synchronized (KingOfSlotGameData.this) {
									int wrNo = 1;
									while (wgprop.containsKey("_wg_n." + wrNo)) {
										wgprop.remove("_wg_n." + wrNo);									
										wgprop.remove("_wg_c." + wrNo);
										wgprop.remove("_wg_y." + wrNo);
										wgprop.remove("_wg_w." + wrNo);
										wrNo++;
									}
								
									wrNo = 1;
									while (json.has("n." + wrNo)) {
										wgprop.putString("_wg_n." + wrNo, json.getString("n."+wrNo));
										wgprop.putString("_wg_c." + wrNo, json.getString("c."+wrNo));
										wgprop.putString("_wg_y." + wrNo, json.getString("y."+wrNo));
										wgprop.putString("_wg_w." + wrNo, json.getString("w."+wrNo));
										wrNo++;
									}
								}

							} else {
								System.out.println("errror:" + HttpTools.HttpResponse2String(response, null));
							}

						} catch (Throwable t) {
							t.printStackTrace();
						}		
					}
				});
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}				
	}
	

	/** The week's challenge from the server replaces the old week's; the handler hears arg1 200 when it did. */
	public void getServerWeekGame(final Handler handler) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("appVersion", ""+KingOfSlot.appVersion));
		nameValuePairs.add(new BasicNameValuePair("idfrUser", ""+this.userIdfr));

		Executor ex = new ThreadPerTaskExecutor();
		ex.execute(new Runnable(){
			public void run() {
				// The message is taken before the request, so on any failure it is still sent with
				// arg1 left at 0.
				Message msg = handler.obtainMessage(KingOfSlot.MSG_USER_STATUS);
				try {
					HttpResponse response = HttpTools.sendJson(UrlGetWeekGame,nameValuePairs, crypto);
					if ((response!=null) && (response.getStatusLine().getStatusCode()==200)) {
						JSONObject json = HttpTools.HttpResponse2Json(response, crypto);
						// The old properties are cleared only after a 200 reply has been parsed;
						// an exception while copying leaves just the keys copied so far.
						_wg_prop.clear();
						for (Iterator it = json.keys(); it.hasNext();) {
							String key = it.next().toString();
							_wg_prop.putString(key, json.getString(key));
						}
						msg.arg1 = 200;
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Starts one new thread per task, with no pooling or queueing, so overlapping server calls run
	 * in parallel and finish in any order.
	 */
	class ThreadPerTaskExecutor implements Executor { 
		public void execute(Runnable r) {
			final Thread t = new Thread(r);
			t.setPriority(Thread.NORM_PRIORITY);
			t.start();

		}
	}

	
}
