package su.beltavo.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;

// Хранение хоста кабинета и разбор ссылок вида https://<хост>/voditel/<токен>.

final class Cab {

	// Токен ссылки: 20–40 латинских букв, цифр, «_» и «-»; тот же у ссылок рейса (Trip).
	static final String TOKEN = "^[A-Za-z0-9_-]{20,40}$";

	private Cab() {
	}

	static SharedPreferences sp(Context c) {
		return c.getSharedPreferences("cab", Context.MODE_PRIVATE);
	}

	static String host(Context c) {
		return sp(c).getString("host", null);
	}

	static void host(Context c, String h) {
		// Passing null removes the stored host, so base then returns null.
		SharedPreferences.Editor e = sp(c).edit();
		(h == null ? e.remove("host") : e.putString("host", h)).apply();
	}

	static String scheme(String h) {
		return "https://";
	}

	static boolean ourHost(Uri u) {
		String h = u.getHost() == null ? "" : u.getHost();
		// The leading dot stops names like "xtranza.su" from matching. A missing host compares as
		// empty and fails.
		return (h.equals("beltavo.su") || h.endsWith(".beltavo.su")) && "https".equals(u.getScheme());
	}

	// Признаются только https-ссылки с нашего домена: /voditel или /voditel/<токен из 20–40 символов>.
	static boolean isCabinetLink(Uri u) {
		if (u == null || !ourHost(u)) return false;
		List<String> s = u.getPathSegments();
		if (s.size() < 1 || !"voditel".equals(s.get(0))) return false;
		return s.size() == 1 || s.get(1).matches(TOKEN);
	}

	// Вырезает ссылку из текста: от «http» и до первого пробела.
	static Uri parseLink(String text) {
		if (text == null) return null;
		String s = text.trim();
		int i = s.indexOf("http");
		if (i > 0) s = s.substring(i);
		int sp = s.indexOf(' ');
		if (sp > 0) s = s.substring(0, sp);
		try {
			Uri u = fromScheme(Uri.parse(s));
			return isCabinetLink(u) ? u : null;
		} catch (Exception e) {
			return null;
		}
	}

	// beltavo://cab/<хост>/<токен> переписываем в https-формат.
	static Uri fromScheme(Uri u) {
		if (u == null || !"beltavo".equals(u.getScheme()) || !"cab".equals(u.getHost())
				|| u.getPathSegments().size() < 2) return u;
		String host = u.getPathSegments().get(0);
		// The colon allows a port to follow, which getHost drops before the domain check.
		if (!host.matches("^[a-z0-9.:-]+$")) return u;
		return Uri.parse(scheme(host) + host + "/voditel/" + u.getPathSegments().get(1));
	}

	static String base(Context c) {
		String h = host(c);
		return h == null ? null : scheme(h) + h;
	}
}
