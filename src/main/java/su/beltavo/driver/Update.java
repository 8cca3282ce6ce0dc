/*
 * Checks a server for a newer build of the app, offers it in a card at the bottom of the given
 * FrameLayout, and on request downloads the APK and hands it to the system installer. check()
 * limits how often it runs by saving a timestamp, then fetches version.json on a worker thread.
 * banner() and install() run on the main thread through mainHandler. download() writes the file
 * and verifies its size and signer before install() is posted. When installing unknown apps is not
 * allowed, install() stores the file path under "updFile", and resume() continues from that path
 * once permission is granted.
 */
package su.beltavo.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Самообновление вне Google Play: проверка версии на сервере, плашка с предложением
 * обновиться, скачивание APK и запуск системного установщика.
 */
class Update {

    /**
     * Carries results from the worker threads back to the UI thread, because the views and dialogs
     * here may only be touched there.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static final int AC = MainActivity.AC;
    static final int MUT = MainActivity.MUT;

    // ── Проверка и установка ──

    static void check(Activity ctx, FrameLayout container, boolean force) {
        // Without a base address there is nothing to check against, so the method returns
        // silently.
        String base = Cab.base(ctx);
        if (base == null) return;

        long lastCheck = Cab.sp(ctx).getLong("updAt", 0);
        // Unless forced, a check runs at most once per 6 hours (6 × 3 600 000 = 21 600 000 ms).
        // For example, a last check at time t and a call at t + 5 h is skipped.
        if (!force && System.currentTimeMillis() - lastCheck < 6 * 3600_000L) return;
        // The timestamp is saved before the request, so a failed or offline check still starts a
        // new 6-hour window.
        Cab.sp(ctx).edit().putLong("updAt", System.currentTimeMillis()).apply();

        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/version.json").openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", "BELTAVO-Driver/" + BuildConfig.VERSION_NAME);
                // Any non-200 reply ends the check quietly and the thread simply exits.
                if (c.getResponseCode() != 200) return;
                JSONObject j = new JSONObject(read(c.getInputStream()));
                int code = j.optInt("code", 0);
                String name = j.optString("name", "");
                long size = j.optLong("size", 0);
                // A missing or unreadable "code" becomes 0, so only an explicit version code above
                // this app's raises the banner.
                if (code > BuildConfig.VERSION_CODE) {
                    // Views must be built on the main thread, hence the post.
                    mainHandler.post(() -> banner(ctx, container, base, name, size));
                }
            } catch (Exception ignored) {}
        }).start();
    }

    private static void banner(Activity ctx, FrameLayout container, String base, String name, long size) {
        // The check may finish after the activity has begun closing, and in that case the card is
        // not added.
        if (ctx.isFinishing()) return;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = dp(ctx, 14);
        box.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF); bg.setCornerRadius(dp(ctx, 14));
        bg.setStroke(dp(ctx, 1), 0xFFD9DEE7);
        box.setBackground(bg); box.setElevation(dp(ctx, 6));

        TextView t1 = new TextView(ctx);
        t1.setText("Доступно обновление приложения" + (name.isEmpty() ? "" : " " + name));
        t1.setTextSize(16); t1.setTextColor(0xFF000000);
        t1.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(t1);

        TextView t2 = new TextView(ctx);
        // The size is shown in megabytes as the integer quotient plus one. For example, 5 242 880
        // bytes gives 5 + 1 = 6 МБ and 3 000 000 bytes gives 2 + 1 = 3 МБ. A size of 0, or one
        // missing from the reply, hides the suffix.
        t2.setText("Установится поверх, вход и настройки сохранятся"
                + (size > 0 ? " · " + (size / 1024 / 1024 + 1) + " МБ" : ""));
        t2.setTextSize(14); t2.setTextColor(MUT);
        box.addView(t2);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.END);
        Button later = new Button(ctx);
        later.setText("Позже"); later.setAllCaps(false);
        later.setTextColor(AC); later.setBackground(null);
        // Dismissing only removes the card, so a later check() can show it again.
        later.setOnClickListener(v -> container.removeView(box));
        row.addView(later);
        Button go = new Button(ctx);
        go.setText("Установить"); go.setAllCaps(false);
        go.setTextColor(0xFFFFFFFF);
        GradientDrawable btn = new GradientDrawable();
        btn.setColor(AC); btn.setCornerRadius(dp(ctx, 10));
        go.setBackground(btn);
        go.setOnClickListener(v -> {
            // Disabling the button stops a second parallel download into the same file. It is
            // enabled again only on failure.
            go.setEnabled(false); go.setText("Загрузка…");
            download(ctx, container, box, base, go);
        });
        row.addView(go);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(ctx, 6);
        box.addView(row, rlp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        int mg = dp(ctx, 12);
        // The bottom margin gets an extra 8 dp, so the card sits higher than its side margins
        // alone would place it.
        lp.setMargins(mg, mg, mg, mg + dp(ctx, 8));
        container.addView(box, lp);
    }

    private static void download(Activity ctx, FrameLayout container, LinearLayout box, String base, Button go) {
        new Thread(() -> {
            try {
                // The APK goes to app-specific external storage under update/ with a fixed name,
                // so each download overwrites the previous file.
                File dir = new File(ctx.getExternalFilesDir(null), "update");
                dir.mkdirs();
                File apk = new File(dir, "beltavo-driver.apk");
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/beltavo-driver.apk").openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                c.setRequestProperty("User-Agent", "BELTAVO-Driver/" + BuildConfig.VERSION_NAME);
                // A non-200 reply becomes an exception, so the catch block below restores the
                // button and reports the status code in a toast.
                if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
                try (java.io.InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                // Files under 100 000 bytes are rejected as incomplete before the signature is
                // checked.
                if (apk.length() < 100000) throw new Exception("файл неполный");
                // A file with a different package or signer is deleted so that nothing can install
                // it later.
                if (!sameSigner(ctx, apk)) {
                    apk.delete();
                    throw new Exception("подпись файла не совпадает с приложением");
                }
                // The card disappears and the installer starts only after both checks pass.
                mainHandler.post(() -> {
                    container.removeView(box);
                    install(ctx, apk);
                });
            } catch (Exception e) {
                // Any failure, including the size and signer checks, returns the button to its
                // normal state and shows the exception message.
                mainHandler.post(() -> {
                    go.setEnabled(true); go.setText("Установить");
                    Toast.makeText(ctx, "Не удалось скачать обновление: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** Запускает стандартный установщик Android для скачанного APK. Если разрешение
     *  «Установка неизвестных приложений» не выдано — открывает настройку и запоминает
     *  файл: вернувшись назад им займётся resume(), установка продолжится сама. */
    static void install(Activity ctx, File apk) {
        // The system installer cannot be used without the "install unknown apps" permission, so
        // the user is sent to that setting first.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            // The download may end after the screen has closed; a dialog there would crash.
            if (ctx.isFinishing()) return;
            new AlertDialog.Builder(ctx)
                    .setTitle("Разрешите установку")
                    .setMessage("Откроется настройка «Установка неизвестных приложений». "
                            + "Включите её для BELTAVO Водитель и вернитесь — "
                            + "установка продолжится.")
                    .setPositiveButton("Открыть настройку", (d, w) -> {
                        // The path is saved before leaving the app so that resume() can continue
                        // after the user returns with permission granted.
                        Cab.sp(ctx).edit().putString("updFile", apk.getAbsolutePath()).apply();
                        try {
                            ctx.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + ctx.getPackageName())));
                        } catch (Exception e) {
                            // If the settings screen cannot be opened, the toast tells the user
                            // the manual route to the setting.
                            Toast.makeText(ctx, "Откройте настройки телефона → Приложения → "
                                    + "BELTAVO Водитель → Установка неизвестных приложений",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Отмена", null).show();
            return;
        }
        try {
            // The file is shared through a FileProvider with the authority "<package>.files".
            // getUriForFile throws if no provider with that authority covers the file, and the
            // toast below then appears.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", apk);
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            Toast.makeText(ctx, "Не удалось открыть установщик: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Возврат в приложение после настройки: если ждали разрешения — ставим дальше. */
    static void resume(Activity ctx) {
        String f = Cab.sp(ctx).getString("updFile", "");
        // An empty value means no install is waiting.
        if (f.isEmpty()) return;
        File apk = new File(f);
        // While permission is still missing the stored path is kept, so a later resume() tries
        // again.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) return;
        // The key is cleared before installing, so each stored path is acted on once even if
        // install() fails.
        Cab.sp(ctx).edit().remove("updFile").apply();
        // If the file is gone, the pending install is simply dropped.
        if (apk.exists()) install(ctx, apk);
    }

    /** Скачанный APK должен быть этим же приложением с той же подписью. */
    private static boolean sameSigner(Activity ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            // From API 28, SigningInfo is used because it covers signing-key rotation. Older
            // versions compare the plain signature lists.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (a == null || a.signingInfo == null || !pkg.equals(a.packageName)) return false;
                PackageInfo own = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                // For an archive with several signers, its current signers are compared. Otherwise
                // its signing-certificate history is used, so certificates from before a key
                // rotation also count.
                Signature[] theirs = a.signingInfo.hasMultipleSigners()
                        ? a.signingInfo.getApkContentsSigners()
                        : a.signingInfo.getSigningCertificateHistory();
                Signature[] mine = own.signingInfo.getApkContentsSigners();
                if (theirs == null || mine == null || mine.length == 0) return false;
                java.util.List<Signature> list = java.util.Arrays.asList(theirs);
                // Every current signer of the installed app must appear in the archive's list. For
                // example, mine = {A} with theirs = {A_old, A} passes, while theirs = {B} fails.
                for (Signature s : mine) if (!list.contains(s)) return false;
                return true;
            }
            PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (a == null || a.signatures == null || !pkg.equals(a.packageName)) return false;
            PackageInfo own = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) return false;
            // Before API 28 both sets of signatures must be exactly equal, ignoring order.
            return new java.util.HashSet<>(java.util.Arrays.asList(a.signatures))
                    .equals(new java.util.HashSet<>(java.util.Arrays.asList(own.signatures)));
        } catch (Exception e) {
            // Any error while parsing or looking up the package counts as a mismatch.
            return false;
        }
    }

    /**
     * Reads the stream to the end, closes it and decodes all the bytes as UTF-8.
     */
    static String read(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }

    /**
     * Converts dp to pixels for this screen and truncates the result. For example, 14 dp at
     * density 2.75 gives 38.5, which becomes 38 px.
     */
    static int dp(Activity a, int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                a.getResources().getDisplayMetrics());
    }
}
