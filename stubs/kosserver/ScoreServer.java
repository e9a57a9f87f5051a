/*
 * Stand-in for King of Slot's score server (kos-server.example/KOS/apps/*.php), a game's server
 * that can't be had here: a small HTTP server on 127.0.0.1 and a free port. It keeps players and
 * weekly results in memory and computes each answer from the request, in the encrypted hex form
 * of HttpTools and Crypto. pointGameAtThis() points KingOfSlotGameData's Url* fields at it.
 */
package kosserver;

import com.lormerio.android.KingOfSlot.KingOfSlotGameData;
import com.lormerio.android.shared.Crypto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class ScoreServer {

	static class Player {
		long id;
		String name;
		String email;
		String password;
	}

	static class Result {
		long idfrUser;
		String name;
		long credit;
		String year;
		String week;
	}

	private final Crypto crypto = new Crypto("CRYPTO_KEY_PLACEHOLDER".getBytes());
	private final ServerSocket serverSocket;
	private final List<Player> players = new ArrayList<Player>();
	private final List<Result> results = new ArrayList<Result>();

	public ScoreServer() throws Exception {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						serve(serverSocket.accept());
					} catch (Exception e) {
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public String getUrl(String app) {
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/KOS/apps/" + app;
	}

	public void pointGameAtThis() {
		KingOfSlotGameData.UrlGetWeekGame = getUrl("getWeekGame.php");
		KingOfSlotGameData.UrlLogUserData = getUrl("userEdit.php");
		KingOfSlotGameData.UrlUserReset = getUrl("userReset.php");
		KingOfSlotGameData.UrlWeeklyUpdate = getUrl("weeklyUpdate.php");
		KingOfSlotGameData.UrlWeeklyRank = getUrl("weeklyRank.php");
	}

	public void stop() throws Exception {
		serverSocket.close();
	}

	private void serve(Socket socket) throws Exception {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String path = in.readLine().split(" ")[1];
			int length = 0;
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			char[] body = new char[length];
			for (int n = 0; n < length; ) {
				n += in.read(body, n, length - n);
			}
			String hex = "";
			for (String field : new String(body).split("&")) {
				if (field.startsWith("i=")) {
					hex = URLDecoder.decode(field.substring(2), "UTF-8");
				}
			}
			JSONObject request = new JSONObject(new String(crypto.myDecrypt(Crypto.hex2Byte(hex)), "utf-8"));
			String[] answer = answer(path.substring(path.lastIndexOf('/') + 1), request);
			String content = (answer[2] == null) ? "" : Crypto.toHex(crypto.myEncrypt(answer[2]));
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + answer[0] + " " + answer[1] + "\r\nContent-Type: text/plain\r\nContent-Length: "
					+ content.length() + "\r\nConnection: close\r\n\r\n" + content).getBytes("ISO-8859-1"));
			out.flush();
		} finally {
			socket.close();
		}
	}

	/** Status, reason phrase and JSON text (or null) of the answer. */
	synchronized String[] answer(String app, JSONObject request) throws Exception {
		String name = request.optString("name").trim();
		String email = request.optString("email").trim();
		String password = request.optString("password").trim();
		if (app.equals("userEdit.php")) {
			if (name.length() == 0 || email.length() == 0 || password.length() == 0) {
				return new String[] {"400", "Wrong data", null};
			}
			Player p = findPlayer(request.optString("oldemail"));
			if (p == null) {
				p = findPlayer(email);
			}
			if (p == null) {
				// registered; the stand-in sends no verification mail and counts the player verified
				p = new Player();
				p.id = players.size() + 1;
				p.name = name;
				p.email = email;
				p.password = password;
				players.add(p);
				return new String[] {"406", "Verification mail sent", null};
			}
			if (!p.password.equals(password) && !p.password.equals(request.optString("oldpassword"))) {
				return new String[] {"403", "Wrong password", null};
			}
			p.name = name;
			p.email = email;
			p.password = password;
			return new String[] {"200", "" + p.id, null};
		}
		if (app.equals("userReset.php")) {
			if (findPlayer(email) == null) {
				return new String[] {"400", "Unknown e-mail", null};
			}
			return new String[] {"200", "Reset mail sent", null};
		}
		if (app.equals("weeklyUpdate.php")) {
			Result r = new Result();
			r.idfrUser = request.getLong("idfrUser");
			r.credit = request.getLong("credit");
			r.year = request.getString("year");
			r.week = request.getString("week");
			r.name = "guest";
			for (Player p : players) {
				if (p.id == r.idfrUser) {
					r.name = p.name;
				}
			}
			results.add(r);
			long maxcredit = 0;
			for (Result o : results) {
				if (o.idfrUser == r.idfrUser && o.year.equals(r.year) && o.week.equals(r.week)) {
					maxcredit = Math.max(maxcredit, o.credit);
				}
			}
			JSONObject json = new JSONObject();
			json.put("idfr", results.size());
			json.put("week", r.week);
			json.put("maxcredit", maxcredit);
			return new String[] {"200", "OK", json.toString()};
		}
		if (app.equals("weeklyRank.php")) {
			List<Result> rank = new ArrayList<Result>();
			for (Result r : results) {
				if (r.year.equals(request.optString("year")) && r.week.equals(request.optString("week"))) {
					rank.add(r);
				}
			}
			Collections.sort(rank, new Comparator<Result>() {
				public int compare(Result a, Result b) {
					return Long.compare(b.credit, a.credit);
				}
			});
			JSONObject json = new JSONObject();
			for (int i = 0; i < rank.size(); i++) {
				json.put("n." + (i + 1), rank.get(i).name);
				json.put("c." + (i + 1), rank.get(i).credit);
				json.put("y." + (i + 1), rank.get(i).year);
				json.put("w." + (i + 1), rank.get(i).week);
			}
			return new String[] {"200", "OK", json.toString()};
		}
		if (app.equals("getWeekGame.php")) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int week = cal.get(Calendar.WEEK_OF_YEAR);
			JSONObject json = new JSONObject();
			json.put(KingOfSlotGameData._wgYear, "" + year);
			json.put(KingOfSlotGameData._wgWeekNo, "" + week);
			json.put(KingOfSlotGameData._wgWeekDay, "" + cal.get(Calendar.DAY_OF_WEEK));
			// the week's challenge: plum or orange on reel 1, the last row also cherry or bell on reel 2
			Random rand = new Random(year * 100 + week);
			for (int n = 1; n <= 3; n++) {
				String w = "" + (4 + rand.nextInt(2)) + ((n == 3) ? "," + (rand.nextBoolean() ? 6 : 3) : "");
				json.put(KingOfSlotGameData._wgChallange + "." + n + ".w", w);
				json.put(KingOfSlotGameData._wgChallange + "." + n + ".cnt", "" + (1 + rand.nextInt(2)));
			}
			return new String[] {"200", "OK", json.toString()};
		}
		return new String[] {"404", "Not found", null};
	}

	private Player findPlayer(String email) {
		for (Player p : players) {
			if (p.email.equals(email.trim())) {
				return p;
			}
		}
		return null;
	}
}
