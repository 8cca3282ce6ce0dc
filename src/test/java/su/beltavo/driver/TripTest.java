package su.beltavo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1–3: the trip link, the form for it, and a trip that fails to load. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

    static String trip(String token, String n, String end) throws Exception {
        return Stub.trip(token, "{\"n\":\"" + n + "\",\"company\":\"ООО Груз\",\"from\":\"Минск\","
                + "\"to\":\"Москва\",\"ld\":\"2026-12-17\",\"lt\":\"09:00\",\"ud\":\"2026-12-18\","
                + "\"ut\":\"14:00\",\"driver\":\"Иванов Пётр\",\"truck\":\"MAN 1234\",\"end\":\"" + end + "\"}");
    }

    @Test
    public void linkShowsTripAndOnlyAnotherTokenReplacesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String first = trip("job1-first-trip-00000001", "101", "");
        ActivityController<? extends Activity> c = open(view(first));
        String s = screen(c.get(), "Рейс по заявке №101");
        assertTrue(s, s.contains("ООО Груз\n") && s.contains("Минск → Москва")
                && s.contains("Погрузка 17.12 09:00 · выгрузка 18.12 14:00")
                && s.contains("Водитель: Иванов Пётр, MAN 1234"));

        Trip.running(app, true);
        c.newIntent(view(first));
        assertTrue(Trip.running(app));
        assertNull(shadowOf(app).getNextStoppedService());

        c.newIntent(view(trip("job1-second-trip-0000002", "102", "")));
        assertFalse(Trip.running(app));
        assertEquals(TrackService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("job1-second-trip-0000002", Trip.load(app).token);
        assertTrue(screen(c.get(), "Рейс по заявке №102").contains("Рейс по заявке №102"));
    }

    @Test
    public void formTakesLinkFromClipboardAndRefusesOtherText() throws Exception {
        String link = trip("job2-pasted-trip-000003", "103", "");
        Application app = RuntimeEnvironment.getApplication();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", link));
        Activity a = open(launcher()).get();
        assertTrue(screen(a, null).contains("Рейс не выбран\n"));
        EditText field = field(a);
        assertEquals(link, field.getText().toString());

        field.setText("https://beltavo.su/voditel/job2-pasted-trip-000003");
        button(a, "Открыть рейс").performClick();
        assertEquals("Это не ссылка на рейс CARGOLINE", ShadowToast.getTextOfLatestToast());
        assertNull(Trip.load(app));

        field.setText(link);
        button(a, "Открыть рейс").performClick();
        assertTrue(screen(a, "Рейс по заявке №103").contains("Рейс по заявке №103"));
    }

    @Test
    public void failedTripShowsReasonRetriesAndIsForgotten() throws Exception {
        String token = "job3-missing-trip-00004";
        ActivityController<? extends Activity> c = open(launcher());
        Activity a = c.get();
        c.newIntent(view("https://" + Stub.host() + "/t/" + token));
        String s = screen(a, "Не удалось открыть рейс");
        assertTrue(s, s.contains("Рейс не найден или уже удалён"));

        trip(token, "104", "");
        button(a, "Повторить").performClick();
        assertTrue(screen(a, "Рейс по заявке №104").contains("Рейс по заявке №104"));

        c.newIntent(view("https://" + Stub.host() + "/t/job3-another-missing-05"));
        screen(a, "Не удалось открыть рейс");
        button(a, "Другой рейс").performClick();
        assertTrue(screen(a, null).contains("Рейс не выбран"));
        assertNull(Trip.load(a));
    }

    @Test
    public void onlyOurHttpsLinksWithATokenAreTrips() {
        Trip t = Trip.parse(" https://app.beltavo.su:8443/t/Abc_def-0123456789xyz \n");
        assertNotNull(t);
        assertEquals("app.beltavo.su:8443", t.host);
        assertEquals("Abc_def-0123456789xyz", t.token);
        for (String bad : new String[]{"http://beltavo.su/t/Abc_def-0123456789xyz",
                "https://xbeltavo.su/t/Abc_def-0123456789xyz", "https://beltavo.su/t/short",
                "https://beltavo.su/voditel/Abc_def-0123456789xyz", "https://beltavo.su/t/Abc def-0123456789xyz",
                "https://beltavo.su/t/Abc_def-0123456789xyz/more", "текст", ""})
            assertNull(bad, Trip.parse(bad));
        assertNull(Trip.parse((String) null));
        assertNull(Trip.parse((Uri) null));
    }
}
