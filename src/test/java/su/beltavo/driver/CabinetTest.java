package su.beltavo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.beltavo.driver.Start.button;
import static su.beltavo.driver.Start.field;
import static su.beltavo.driver.Start.launcher;
import static su.beltavo.driver.Start.open;
import static su.beltavo.driver.Start.screen;
import static su.beltavo.driver.Start.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8–9: the driver's cabinet and the self-update. */
@RunWith(RobolectricTestRunner.class)
public class CabinetTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cabinetOpensFromButtonPasteAndBothLinkForms() throws Exception {
        String host = Stub.host();
        Activity main = open(launcher()).get();
        screen(main, "[Кабинет водителя]");
        button(main, "Кабинет водителя").performClick();
        Activity a = open(shadowOf(main).getNextStartedActivity()).get();
        assertTrue(a instanceof CabinetActivity);
        field(a).setText("Здравствуйте! Ссылка на кабинет нужна для входа.");
        button(a, "Открыть кабинет").performClick();
        assertEquals("В тексте нет ссылки на кабинет водителя", ShadowToast.getTextOfLatestToast());
        field(a).setText("Ваш кабинет: https://" + host + "/voditel/Cab_token-0123456789ab до связи");
        button(a, "Открыть кабинет").performClick();
        assertEquals("https://" + host + "/voditel/Cab_token-0123456789ab", web(a));
        assertEquals(host, Cab.host(app));

        Cab.host(app, null);
        open(view("https://app." + host + "/voditel/Cab_token-0123456789ab"));
        assertEquals("app." + host, Cab.host(app));
        a = open(view("beltavo://cab/" + host + "/Cab_token-0123456789ab")).get();
        assertEquals(host, Cab.host(app));
        assertEquals("https://" + host + "/voditel/Cab_token-0123456789ab", web(a));
        a = open(new Intent(app, CabinetActivity.class)).get();
        assertEquals("https://" + host + "/voditel", web(a));
    }

    static String web(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void updateBannerDownloadsAndRefusesAnotherSigner() throws Exception {
        File app = Stub.dir().resolve("app").toFile();
        Files.writeString(new File(app, "version.json").toPath(),
                "{\"code\":20,\"name\":\"1.0.20\",\"size\":5500000}");
        byte[] apk = new byte[150_000];
        new Random(1).nextBytes(apk);
        Files.write(new File(app, "beltavo-driver.apk").toPath(), apk);
        Cab.host(this.app, Stub.host());
        Activity a = open(new Intent(this.app, CabinetActivity.class)).get();
        String s = screen(a, "[Установить]");
        assertTrue(s, s.contains("Доступно обновление приложения 1.0.20") && s.contains("· 6 МБ"));
        button(a, "Установить").performClick();
        screen(a, "[Установить]");
        assertEquals("Не удалось скачать обновление: подпись файла не совпадает с приложением",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installAsksPermissionThenResumeOpensInstallerButNotOnAClosedScreen() throws Exception {
        Cab.host(app, Stub.host());
        ActivityController<? extends Activity> c = open(new Intent(app, CabinetActivity.class));
        File apk = new File(app.getExternalFilesDir(null), "update/beltavo-driver.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[10]);
        Activity closed = open(new Intent(app, CabinetActivity.class)).get();
        closed.finish();
        Update.install(closed, apk);
        assertNull(ShadowAlertDialog.getLatestDialog());
        Update.install(c.get(), apk);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(c.get()).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://su.beltavo.driver.files/update/beltavo-driver.apk", i.getData().toString());
    }
}
