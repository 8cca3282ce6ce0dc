package su.beltavo.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

// Рейс из ссылки диспетчера https://<хост>/t/<токен>: хранение, сведения с сервера и отправка точек.

final class Trip {

	final String host;
	final String token;

	private Trip(String host, String token) {
		this.host = host;
		this.token = token;
	}

	static SharedPreferences sp(Context c) {
		return c.getSharedPreferences("trip", Context.MODE_PRIVATE);
	}

	// Хост и токен — как в ссылках кабинета (Cab), порт сохраняется вместе с хостом.
	static Trip parse(Uri u) {
		if (u == null || !Cab.ourHost(u)) return null;
		List<String> s = u.getPathSegments();
		if (s.size() != 2 || !"t".equals(s.get(0)) || !s.get(1).matches(Cab.TOKEN))
			return null;
		return new Trip(u.getEncodedAuthority(), s.get(1));
	}

	static Trip parse(String text) {
		return text == null ? null : parse(Uri.parse(text.trim()));
	}

	static Trip load(Context c) {
		String h = sp(c).getString("host", null), t = sp(c).getString("token", null);
		return h == null || t == null ? null : new Trip(h, t);
	}

	void save(Context c) {
		sp(c).edit().putString("host", host).putString("token", token).apply();
	}

	// Забывает рейс вместе с флагом передачи, временем отправки и согласием.
	static void clear(Context c) {
		sp(c).edit().clear().apply();
	}

	static boolean running(Context c) {
		return sp(c).getBoolean("running", false);
	}

	static void running(Context c, boolean on) {
		sp(c).edit().putBoolean("running", on).apply();
	}

	/** Сведения о рейсе: n, company, from, to, ld, lt, ud, ut, driver, truck, end. */
	JSONObject info() throws Exception {
		return call(null);
	}

	/** Отправляет точку; сервер отвечает сведениями о рейсе. */
	JSONObject send(JSONObject point) throws Exception {
		return call(point);
	}

	private JSONObject call(JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Cab.scheme(host) + host + "/api/trip/" + token
				+ (body == null ? "" : "/point")).openConnection();
		c.setConnectTimeout(15000);
		c.setReadTimeout(15000);
		c.setRequestProperty("User-Agent", "BELTAVO-Driver/" + BuildConfig.VERSION_NAME);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
		String s = in == null ? "{}" : Update.read(in);
		if (code == 200) return new JSONObject(s);
		// Сервер объясняет отказ в поле error; без него показываем код ответа.
		String why = null;
		try { why = new JSONObject(s).optString("error", null); } catch (Exception ignored) { }
		throw new Exception(why != null ? why : "Сервер ответил " + code);
	}
}
