/*
 * Shows the trip screen for a dispatcher's link, keeps it in step with the stored trip state, and
 * starts or stops location sending through TrackService. Every entry point (onCreate, onNewIntent,
 * onResume) ends in handle, load or draw. handle stores a trip from a link. load fetches trip
 * details on a worker thread and posts them back. draw rebuilds the whole view tree from trip,
 * info, err and Trip.running, so any change to these must be followed by draw or load. Turning
 * sending on goes askPerms, then the permission callback, then go.
 */
package su.beltavo.driver;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Экран рейса: ссылка от диспетчера, сведения о рейсе, согласие водителя и
 * включение передачи геопозиции через TrackService.
 */
public class MainActivity extends Activity {

    /**
     * Colors are ARGB ints. AC colors the brand label, the primary button fill and the secondary
     * button outline and text.
     */
    static final int AC = 0xFF2456B8;   // акцентный синий
    static final int MUT = 0xFF5D6677;  // серый текст
    static final int OK = 0xFF137333;   // зелёный статус
    static final int BAD = 0xFFB42318;  // красный

    /**
     * Emptied and refilled on every draw; it holds all content inside the scroll view.
     */
    private LinearLayout root;
    /**
     * Null means no trip is stored, and draw then shows the link entry form.
     */
    private Trip trip;
    private JSONObject info;     // сведения о рейсе: компания, маршрут, даты, окончание
    /**
     * Message from the last failed load. draw shows the loading heading only while both info and
     * err are null, which is why handle resets both before loading.
     */
    private String err;
    /**
     * Main-thread handler: load's worker posts its result through it, and go schedules delayed
     * steps on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFFF4F6FA);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        // Screen width in dp. For example, 1280 px at density 2.0 gives 640.
        float dp = getResources().getDisplayMetrics().widthPixels /
                getResources().getDisplayMetrics().density;
        // On a 1000 dp wide screen each side gets (1000 - 560) / 2 = 220 dp, leaving a 560 dp
        // content column. At 640 dp or less the side padding stays 20 dp.
        if (dp > 640) pad = dp((int) ((dp - 560) / 2));   // не растягиваем по планшетам
        // The top gets 16 dp more than the sides.
        root.setPadding(pad, dp(16) + pad, pad, pad);
        sv.addView(root);
        setContentView(sv);
        // The launch intent may carry a trip link in its data.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // A re-delivered intent goes through the same path as the launch intent.
        handle(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes details on every return to the screen, for example after visiting settings, so
        // the end state and last send time shown by draw stay current.
        if (trip != null) load(); else draw();
    }

    /** Обрабатывает открытие по ссылке на рейс. */
    private void handle(Intent i) {
        // An intent without a parseable trip link leaves the stored trip untouched.
        Trip parsed = i != null ? Trip.parse(i.getData()) : null;
        if (parsed != null) {
            Trip cur = Trip.load(this);
            // Reopening a link with the same token keeps the stored trip and its running state;
            // only a different token replaces it.
            if (cur == null || !cur.token.equals(parsed.token)) {
                // Новый рейс заменяет старый
                if (Trip.running(this)) TrackService.stop(this);
                Trip.clear(this);
                parsed.save(this);
            }
        }
        // Read back from storage rather than using parsed, so a new link is shown only after it
        // was saved, and with no link the previously stored trip is shown.
        trip = Trip.load(this);
        info = null;
        err = null;
        if (trip != null) load(); else draw();
    }

    /** Загружает сведения о рейсе в фоне и перерисовывает экран. */
    private void load() {
        // Captures the current trip; the worker uses this reference even if the field changes
        // before it finishes.
        Trip t = trip;
        new Thread(() -> {
            JSONObject info = null;
            String err = null;
            // Any exception from t.info() is reduced to its message for the error screen.
            try { info = t.info(); } catch (Exception e) { err = e.getMessage(); }
            final JSONObject fInfo = info;
            final String fErr = err;
            // The fields are written only on the main thread, so draw never sees a half-applied
            // result.
            ui.post(() -> {
                // A link to another trip was opened meanwhile; its own load shows it.
                if (t != trip) return;
                this.info = fInfo;
                this.err = fErr;
                // Рейс завершён: останавливаем передачу
                if (fInfo != null && !fInfo.optString("end").isEmpty()
                        && Trip.running(this)) {
                    TrackService.stop(this);
                    // Also clears the running flag, so draw shows the finished state rather than
                    // the sending state.
                    Trip.running(this, false);
                }
                draw();
            });
        }).start();
    }

    private void draw() {
        // Rebuilds from scratch on each call. The order of the branches below picks exactly one
        // state: no trip, loading, error, finished, sending or asking consent.
        root.removeAllViews();
        TextView brand = text("CARGOLINE", 15, AC);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setLetterSpacing(0.08f);
        root.addView(brand);

        if (trip == null) {
            // Без ссылки рейса показать нечего
            root.addView(h1("Рейс не выбран"));
            root.addView(text("Откройте ссылку на рейс, которую прислал диспетчер, — " +
                    "приложение откроется само. Или вставьте ссылку сюда:", 16, MUT));
            EditText link = new EditText(this);
            link.setHint("https://…cargoline.example/t/…");
            link.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_URI);
            root.addView(link, lp(12));
            // Если буфер уже содержит ссылку рейса — подставляем
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Reading the clipboard can fail. Any exception, including one from an empty clip,
            // just leaves the field empty.
            try {
                CharSequence pasted = cm.getPrimaryClip() != null
                        ? cm.getPrimaryClip().getItemAt(0).getText() : null;
                // The field is prefilled only when the clipboard text parses as a trip link.
                if (pasted != null && Trip.parse(pasted.toString()) != null)
                    link.setText(pasted);
            } catch (Exception ign) { }
            root.addView(btn("Открыть рейс", true, v -> {
                // Manual entry skips handle's token comparison and saves without clearing. This is
                // reachable only when no trip is stored.
                Trip t = Trip.parse(link.getText().toString());
                if (t == null) {
                    toast("Это не ссылка на рейс CARGOLINE");
                    return;
                }
                t.save(this);
                this.trip = t;
                // draw shows the result once load posts it.
                load();
            }), lp(12));
            root.addView(btn("Кабинет водителя", false, v ->
                    startActivity(new Intent(this, CabinetActivity.class))), lp(8));
            return;
        }

        // Both are null only between handle and the posted load result.
        if (info == null && err == null) {
            root.addView(h1("Загружаю рейс…"));
            return;
        }
        if (info == null) {
            root.addView(h1("Не удалось открыть рейс"));
            root.addView(text(err, 16, BAD));
            root.addView(btn("Повторить", true, v -> load()), lp(16));
            root.addView(btn("Другой рейс", false, v -> {
                // Stops sending without checking the flag, because the error screen cannot tell
                // whether sending was on.
                TrackService.stop(this);
                Trip.clear(this);
                trip = null;
                draw();
            }), lp(8));
            return;
        }

        // optString returns an empty string for missing keys, so absent fields show as blanks
        // instead of throwing.
        root.addView(h1("Рейс по заявке №" + info.optString("n")));
        root.addView(text(info.optString("company"), 15, MUT));

        // Маршрут и даты
        LinearLayout card = card();
        TextView route = text(info.optString("from") + " → " + info.optString("to"), 18, 0xFF000000);
        route.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(route);
        // fmtDate turns the ld and ud values into day.month, and the lt and ut times are appended
        // as they are.
        card.addView(text("Погрузка " + fmtDate(info.optString("ld")) + " " +
                info.optString("lt") + " · выгрузка " + fmtDate(info.optString("ud")) +
                " " + info.optString("ut"), 15, MUT));
        // The driver line appears only when a driver is given, and the truck is added after a
        // comma only when it is present.
        if (!info.optString("driver").isEmpty())
            card.addView(text("Водитель: " + info.optString("driver") +
                    (info.optString("truck").isEmpty() ? "" :
                            ", " + info.optString("truck")), 15, MUT));
        root.addView(card, lp(14));

        // A non-empty end marks the trip as finished. When load saw it while sending was on, it
        // already stopped the service.
        String end = info.optString("end");
        boolean running = Trip.running(this);

        if (!end.isEmpty()) {
            // Рейс завершён: геопозиция не передаётся
            root.addView(status("Отслеживание по этому рейсу закончено: " + end +
                    ". Геопозиция не передаётся.", OK), lp(14));
            root.addView(btn("Закрыть рейс", false, v -> {
                // Only forgets the trip; sending was stopped by load when the end value arrived.
                Trip.clear(this);
                trip = null;
                draw();
            }), lp(12));
            return;
        }

        if (running) {
            // Передача включена
            long last = Trip.sp(this).getLong("sent", 0);
            String lastS = last > 0 ? " · последняя отправка " + new SimpleDateFormat(
                    "HH:mm", Locale.getDefault()).format(new Date(last)) : "";
            root.addView(status("✓ Геопозиция передаётся" + lastS +
                    ". Выключится само после выгрузки.", OK), lp(14));
            // A warning only; sending stays on even with GPS off.
            if (!gpsOn())
                root.addView(status("Включите GPS (геолокацию) в шторке телефона — " +
                        "иначе машину не видно.", BAD), lp(8));
            // The background-work prompt and its button appear only while battery optimization
            // still applies to the app.
            if (batteryOk()) {
                root.addView(text("Приложение можно свернуть. Значок в шторке — " +
                        "значит, передача идёт.", 15, MUT), lp(12));
            } else {
                root.addView(text("Приложение можно свернуть. Значок в шторке — значит, " +
                        "передача идёт. Телефон может выключить передачу для экономии " +
                        "батареи — разрешите CARGOLINE работать в фоне:", 15, MUT), lp(12));
                root.addView(btn("Разрешить работу в фоне",
                        false, v -> battery(true)), lp(8));
            }
            root.addView(btn("Остановить передачу", false, v -> {
                // Both the service and the flag are reset, so the next draw shows the consent card
                // again.
                TrackService.stop(this);
                Trip.running(this, false);
                toast("Передача остановлена");
                draw();
            }), lp(16));
            return;
        }

        // Согласие на отслеживание
        LinearLayout ask = card();
        TextView askT = text("Отслеживание машины до выгрузки", 17, 0xFF000000);
        askT.setTypeface(Typeface.DEFAULT_BOLD);
        ask.addView(askT);
        ask.addView(text("Заказчик и экспедитор увидят, где машина, только по этому " +
                "рейсу. Точка отправляется раз в несколько минут. После выгрузки " +
                "передача выключится сама, остановить можно в любой момент.", 15, MUT));
        root.addView(ask, lp(14));
        // Consent leads to the permission check and, once granted, to go.
        root.addView(btn("Согласен, включить", true, v -> askPerms()), lp(14));
        root.addView(btn("Другой рейс", false, v -> {
            // Leaves without stopping the service, because this branch is reached only while
            // running is false.
            Trip.clear(this);
            trip = null;
            draw();
        }), lp(8));
    }

    /**
     * Разрешено ли приложению работать в фоне без оптимизации батареи.
     * Если проверить не удалось, считаем, что разрешено.
     */
    private boolean batteryOk() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A null PowerManager counts as not allowed, unlike an exception, which counts as
            // allowed.
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) { return true; }
    }

    /**
     * Открывает настройки батареи; при withVendor — ещё и фирменный экран
     * автозапуска, если он есть на устройстве.
     */
    private void battery(boolean withVendor) {
        // The direct system request comes first and ends the method if it opens. Vendor screens
        // are tried only when the app is already exempt or the request cannot start.
        if (!batteryOk()) {
            try {
                startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (Exception ignore) { }
        }
        // go calls this with false, so the automatic prompt never opens vendor screens.
        if (!withVendor) return;
        // Package and activity class pairs, tried in order. The first one that resolves on this
        // device is opened.
        String[][] vendor = {
            {"com.hihonor.systemmanager",
                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"},
            {"com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity"},
        };
        for (String[] v : vendor) {
            try {
                Intent i = new Intent().setClassName(v[0], v[1])
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity checks that the component exists, so absent screens are skipped
                // instead of being started.
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i);
                    toast("Найдите CARGOLINE Водитель и разрешите автозапуск и работу в фоне");
                    return;
                }
            } catch (Exception ignore) { }
        }
        // Fallback when no vendor screen exists: the general battery optimization list, and if
        // that fails, the app's details page.
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) { }
        }
    }

    /** Запрашивает разрешения и поднимает TrackService. */
    private void askPerms() {
        // Fine and coarse are requested together, and only when fine is missing.
        List<String> need = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The notification permission exists only from API 33 and is not requested below that.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (need.isEmpty()) {
            go();
            return;
        }
        // Request code 1 is not checked in the callback.
        requestPermissions(need.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // The result arrays are ignored and the current grants are read again. Either fine or
        // coarse location is enough to proceed, and a refused notification permission alone does
        // not block go.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            toast("Без доступа к геопозиции отслеживание не работает");
            // Ведём в настройки приложения, чтобы выдать доступ вручную
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) { }
            return;
        }
        go();
    }

    /** Запускает передачу геопозиции. */
    private void go() {
        // Stores the driver name from the trip details, or an empty string when info is absent.
        Trip.sp(this).edit()
                .putString("name", info != null ? info.optString("driver") : "")
                .putBoolean("consent", true)
                .apply();
        // The service starts before the running flag is set. The draw at the end then shows the
        // sending state.
        TrackService.start(this);
        Trip.running(this, true);
        if (!gpsOn()) toast("Включите GPS в шторке телефона");
        // Чуть позже просим снять ограничения батареи
        if (!batteryOk()) ui.postDelayed(() -> battery(false), 800);
        // Reloading after 1.5 s refreshes the details and the last send time.
        ui.postDelayed(this::load, 1500);
        draw();
    }

    /** Включён ли системный GPS. */
    private boolean gpsOn() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // An exception counts as on, so the warning is skipped when the state cannot be read.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return true;
        }
    }

    /** "ГГГГ-ММ-ДД" → "ДД.ММ". */
    private static String fmtDate(String iso) {
        // Only the length is checked. Characters 8 to 9 are taken as the day and 5 to 6 as the
        // month, so YYYY-MM-DD becomes DD.MM. Shorter input, including the empty string from
        // optString, gives an empty result.
        if (iso == null || iso.length() < 10) return "";
        return iso.substring(8, 10) + "." + iso.substring(5, 7);
    }

    private int dp(int v) {
        // Converts dp to pixels for the current density; 20 at density 2.0 gives 40 px. The cast
        // truncates fractions.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    private LinearLayout.LayoutParams lp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Spacing above each child is set per call, so one helper serves all vertical gaps.
        lp.topMargin = dp(topDp);
        return lp;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Adds 15% extra line height to multi-line messages.
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    private TextView h1(String s) {
        TextView t = text(s, 24, 0xFF000000);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(8), 0, dp(4));
        return t;
    }

    /** Карточка экрана; стиль в одном месте. */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        int p = dp(16);
        c.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF);
        // White rounded card with a 1 dp light outline, shared by the route card and the consent
        // card.
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), 0xFFDDE2EA);
        c.setBackground(bg);
        return c;
    }

    private TextView status(String s, int color) {
        TextView t = text(s, 16, color);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private Button btn(String s, boolean primary, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(54));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        if (primary) {
            bg.setColor(AC);
            b.setTextColor(0xFFFFFFFF);
        } else {
            // Secondary buttons are transparent and show only the accent outline and text.
            bg.setColor(0x00000000);
            bg.setStroke(dp(1), AC);
            b.setTextColor(AC);
        }
        b.setBackground(bg);
        b.setOnClickListener(l);
        return b;
    }

    private void toast(String s) {
        // Long duration, since these toasts carry instructions the driver has to read.
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }
}
