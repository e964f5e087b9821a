// Stand-in for the VK API, which can't be reached from here: a small HTTP server on 127.0.0.1 that
// serves every method Api calls from the data file vkapi.json, each song's audio file, a sign-in
// page that redirects with a token, and captchas as flood control on playlist changes.
// Start it on its own with the port as its argument.
package com.syvivex.ringdroid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkApiStub implements HttpHandler {
	private static final long EXPIRES_IN = 86400;
	private static final int FRAME = 417;
	/** Lit segments a to g of the digits 0 to 9. */
	private static final int[] DIGITS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
	/** Segments a to g: x, y, width, height. */
	private static final int[][] SEGMENTS = { { 2, 0, 12, 3 }, { 13, 2, 3, 12 }, { 13, 15, 3, 12 },
			{ 2, 26, 12, 3 }, { 0, 15, 3, 12 }, { 0, 2, 3, 12 }, { 2, 13, 12, 3 } };

	private final HttpServer server;
	private final JSONObject data;
	/** Each user's list of song ids, and the ids that the user deleted and may restore. */
	private final Map<String, List<Integer>> lists = new HashMap<String, List<Integer>>();
	private final Map<String, Set<Integer>> deleted = new HashMap<String, Set<Integer>>();
	/** Each user's video ids. */
	private final Map<String, List<Integer>> videoLists = new HashMap<String, List<Integer>>();
	/** Token to its user id and its expiry in milliseconds. */
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	/** Captcha sid to its code. */
	private final Map<String, String> captchas = new HashMap<String, String>();
	private final Random random = new Random();
	private int changes;

	public static void main(String[] args) throws Exception {
		System.out.println("VK API stand-in at " + new VkApiStub(Integer.parseInt(args[0])).getBaseUrl());
	}

	public VkApiStub(int port) throws IOException, JSONException {
		InputStream in = VkApiStub.class.getResourceAsStream("/vkapi.json");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		data = new JSONObject(bytes.toString("UTF-8"));
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Puts the users' lists back as the data file has them, and forgets tokens, captchas and changes. */
	public synchronized void reset() throws JSONException {
		for (JSONObject user : list(data.getJSONArray("users"))) {
			lists.put(user.getString("id"), ids(user.getJSONArray("audio")));
			videoLists.put(user.getString("id"), ids(user.getJSONArray("video")));
			deleted.put(user.getString("id"), new HashSet<Integer>());
		}
		tokens.clear();
		captchas.clear();
		changes = 0;
	}

	/** The code that the captcha of this sid shows, until it is answered. */
	public synchronized String getCaptchaCode(String sid) {
		return captchas.get(sid);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		int aid = path.matches("/audio/\\d+\\.mp3") ? Integer.parseInt(path.substring(7, path.length() - 4)) : 0;
		try {
			if (path.startsWith("/method/")) {
				String reply;
				try {
					reply = new JSONObject().put("response", call(path.substring(8), q)).toString();
				} catch (ApiError e) {
					reply = new JSONObject().put("error", e.error).toString();
				}
				send(exchange, 200, "application/json", (reply + "\n").getBytes("UTF-8"));
			} else if (findSong(aid) != null) {
				send(exchange, 200, "audio/mpeg", mp3(aid));
			} else if (path.equals("/oauth/authorize")) {
				// Issues a token for the data file's first user at once. client_id and scope are
				// never read. VK shows its sign-in page before it redirects.
				String user = data.getJSONArray("users").getJSONObject(0).getString("id");
				String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
				synchronized (this) {
					tokens.put(token, new String[] { user, String.valueOf(System.currentTimeMillis() + EXPIRES_IN * 1000) });
				}
				exchange.getResponseHeaders().set("Location", q.get("redirect_uri") + "#access_token=" + token
						+ "&expires_in=" + EXPIRES_IN + "&user_id=" + user);
				send(exchange, 302, "text/html", new byte[0]);
			} else if (path.equals("/captcha.png") && getCaptchaCode(q.get("sid")) != null) {
				send(exchange, 200, "image/png", captchaPng(getCaptchaCode(q.get("sid"))));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private synchronized Object call(String method, Map<String, String> q) throws JSONException, ApiError {
		List<JSONObject> items = new ArrayList<JSONObject>();
		if (method.equals("audio.search")) {
			String text = param(q, "q").toLowerCase();
			for (JSONObject s : songs()) {
				String where = "1".equals(q.get("performer_only")) ? s.getString("artist")
						: s.getString("artist") + " " + s.getString("title");
				if (where.toLowerCase().contains(text)) {
					items.add(song(s, s.get("owner_id")));
				}
			}
			return page(items, q, true);
		} else if (method.equals("audio.get")) {
			String user = user(q);
			// Always lists the token's own user, and any owner_id is ignored. VK lists the audio
			// of the owner it names.
			for (int aid : lists.get(user)) {
				items.add(song(findSong(aid), user));
			}
			return page(items, q, false);
		} else if (method.equals("audio.getById")) {
			for (String id : param(q, "audios").split(",")) {
				JSONObject s = findSong(Integer.parseInt(id.substring(id.indexOf('_') + 1)));
				if (s != null) {
					items.add(song(s, id.substring(0, id.indexOf('_'))));
				}
			}
			return new JSONArray(items);
		} else if (method.equals("audio.getLyrics")) {
			JSONObject s = findSong(Integer.parseInt(param(q, "lyrics_id")));
			if (s == null || !s.has("lyrics")) {
				throw new ApiError(100, "One of the parameters specified was missing or invalid");
			}
			return new JSONObject().put("lyrics_id", s.getInt("aid")).put("text", s.getString("lyrics"));
		} else if (method.equals("audio.getPopular")) {
			for (JSONObject s : songs()) {
				if (!q.containsKey("genre_id") || q.get("genre_id").equals(s.getString("genre"))) {
					items.add(song(s, s.get("owner_id")));
				}
			}
			return page(items, q, false);
		} else if (method.equals("audio.getRecommendations")) {
			// Songs of the target's genre, or of the genres in the user's list, that the user lacks.
			String target = q.get("target_audio");
			List<Integer> own = lists.containsKey(q.get("user_id")) ? lists.get(q.get("user_id")) : new ArrayList<Integer>();
			List<Integer> seeds = target == null ? own
					: Collections.singletonList(Integer.valueOf(target.substring(target.indexOf('_') + 1)));
			Set<String> genres = new HashSet<String>();
			for (int aid : seeds) {
				if (findSong(aid) != null) {
					genres.add(findSong(aid).getString("genre"));
				}
			}
			for (JSONObject s : songs()) {
				Integer aid = s.getInt("aid");
				if (genres.contains(s.getString("genre")) && !own.contains(aid) && !seeds.contains(aid)) {
					items.add(song(s, s.get("owner_id")));
				}
			}
			return page(items, q, false);
		} else if (method.equals("video.search")) {
			for (JSONObject v : videos()) {
				if (v.getString("title").toLowerCase().contains(param(q, "q").toLowerCase())) {
					items.add(v);
				}
			}
			return page(items, q, false);
		} else if (method.equals("video.get")) {
			List<Integer> own = videoLists.get(user(q));
			for (JSONObject v : videos()) {
				int vid = v.getInt("vid");
				if (own.contains(vid) && (!q.containsKey("videos")
						|| ("," + q.get("videos") + ",").contains("_" + vid + ","))) {
					items.add(v);
				}
			}
			return page(items, q, true);
		} else if (method.equals("audio.add")) {
			String user = user(q);
			int aid = Integer.parseInt(param(q, "audio_id"));
			if (findSong(aid) == null) {
				throw new ApiError(15, "Access denied");
			}
			floodControl(q);
			// Adds the same song id, at most once, and returns it. VK copies the song into the
			// list and returns the new copy's id.
			if (!lists.get(user).contains(aid)) {
				lists.get(user).add(aid);
			}
			return aid;
		} else if (method.equals("audio.delete") || method.equals("audio.restore")) {
			String user = user(q);
			Integer aid = Integer.valueOf(param(q, "audio_id"));
			boolean delete = method.equals("audio.delete");
			if (!user.equals(q.get("owner_id")) || !(delete ? lists.get(user) : deleted.get(user)).contains(aid)) {
				throw new ApiError(15, "Access denied");
			}
			floodControl(q);
			(delete ? lists : deleted).get(user).remove(aid);
			(delete ? deleted : lists).get(user).add(aid);
			return delete ? (Object) 1 : song(findSong(aid), user);
		}
		throw new ApiError(3, "Unknown method passed");
	}

	/** Every third change, and every wrong answer, demands a captcha; a right answer lets it pass. */
	private void floodControl(Map<String, String> q) throws ApiError, JSONException {
		String sid = q.get("captcha_sid");
		boolean demand = sid == null ? ++changes % 3 == 0 : !String.valueOf(captchas.remove(sid)).equals(q.get("captcha_key"));
		if (demand) {
			sid = String.valueOf(captchas.size() + changes * 1000 + random.nextInt(1000));
			captchas.put(sid, String.format("%04d", random.nextInt(10000)));
			ApiError error = new ApiError(14, "Captcha needed");
			error.error.put("captcha_sid", sid).put("captcha_img", getBaseUrl() + "/captcha.png?sid=" + sid);
			throw error;
		}
	}

	/** The token's user, while the token is one this server issued and it hasn't expired. */
	private String user(Map<String, String> q) throws ApiError {
		String[] token = tokens.get(q.get("access_token"));
		if (token == null || Long.parseLong(token[1]) < System.currentTimeMillis()) {
			throw new ApiError(5, "User authorization failed");
		}
		return token[0];
	}

	private static String param(Map<String, String> q, String name) throws ApiError {
		if (q.get(name) == null) {
			throw new ApiError(100, "One of the parameters specified was missing or invalid: " + name);
		}
		return q.get(name);
	}

	/** The items from offset, at most count of them, after their total when withCount is set. */
	private static JSONArray page(List<JSONObject> items, Map<String, String> q, boolean withCount) {
		int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
		int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 100;
		JSONArray page = new JSONArray();
		if (withCount) {
			page.put(items.size());
		}
		for (int i = offset; i < Math.min(items.size(), offset + count); i++) {
			page.put(items.get(i));
		}
		return page;
	}

	private List<JSONObject> songs() throws JSONException {
		return list(data.getJSONArray("songs"));
	}

	private List<JSONObject> videos() throws JSONException {
		return list(data.getJSONArray("videos"));
	}

	private static List<Integer> ids(JSONArray array) throws JSONException {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			ids.add(array.getInt(i));
		}
		return ids;
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private JSONObject findSong(int aid) throws JSONException {
		for (JSONObject s : songs()) {
			if (s.getInt("aid") == aid) {
				return s;
			}
		}
		return null;
	}

	/** A song as the API shows it to the owner given: with its url, and its lyrics by id. */
	private JSONObject song(JSONObject s, Object owner) throws JSONException {
		JSONObject song = new JSONObject(s.toString()).put("owner_id", owner)
				.put("url", getBaseUrl() + "/audio/" + s.getInt("aid") + ".mp3");
		if (song.remove("lyrics") != null) {
			song.put("lyrics_id", s.getInt("aid"));
		}
		return song;
	}

	/** Silent MPEG audio frames, one to four by song id, so that each file differs. */
	private static byte[] mp3(int aid) {
		byte[] bytes = new byte[FRAME * (1 + aid % 4)];
		for (int i = 0; i < bytes.length; i += FRAME) {
			bytes[i] = (byte) 0xFF;
			bytes[i + 1] = (byte) 0xFB;
			bytes[i + 2] = (byte) 0x90;
		}
		return bytes;
	}

	/** The code in seven-segment digits, dark on white. */
	private static byte[] captchaPng(String code) throws IOException {
		BufferedImage image = new BufferedImage(12 + 22 * code.length(), 41, BufferedImage.TYPE_INT_RGB);
		fill(image, new int[] { 0, 0, image.getWidth(), image.getHeight() }, 0, 0, 0xFFFFFF);
		for (int i = 0; i < code.length(); i++) {
			for (int s = 0; s < SEGMENTS.length; s++) {
				if ((DIGITS[code.charAt(i) - '0'] >> s & 1) != 0) {
					fill(image, SEGMENTS[s], 6 + 22 * i, 6, 0x202020);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void fill(BufferedImage image, int[] rect, int x, int y, int rgb) {
		for (int i = 0; i < rect[2]; i++) {
			for (int j = 0; j < rect[3]; j++) {
				image.setRGB(x + rect[0] + i, y + rect[1] + j, rgb);
			}
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		private final JSONObject error = new JSONObject();

		ApiError(int code, String message) {
			try {
				error.put("error_code", code).put("error_msg", message);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
