package su.beltavo.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.beltavo.driver.Start.button;
import static su.beltavo.driver.Start.open;
import static su.beltavo.driver.Start.screen;
import static su.beltavo.driver.Start.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4–7: consent, sending, stopping and the trip's end. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** Opens the trip and gives consent as the driver does, granting location when asked. */
    ActivityController<? extends Activity> consent(String token) throws Exception {
        ActivityController<? extends Activity> c = open(view(TripTest.trip(token, "201", "")));
        Activity a = c.get();
        screen(a, "[Согласен, включить]");
        button(a, "Согласен, включить").performClick();
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, r.requestedPermissions[0]);
        shadowOf(app).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
        // go()'s delayed steps: the battery prompt and the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return c;
    }

    /** The service as Android starts it from the intent that go() sent. */
    ServiceController<TrackService> service() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(TrackService.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildService(TrackService.class, i).create().startCommand(0, 1);
    }

    String sendPosition(String token, double lat) throws Exception {
        // The service asks for a position every few minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(27.5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        int before = Stub.points(token).length();
        long sent = Trip.sp(app).getLong("sent", 0);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && Trip.sp(app).getLong("sent", 0) == sent; i++) Thread.sleep(50);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return Stub.points(token).substring(before);
    }

    @Test
    public void consentStartsSendingAndAsksForBackgroundWork() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity a = consent("job4-consent-trip-00001").get();
        assertTrue(Trip.running(app));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String s = screen(a, "Геопозиция передаётся");
        assertTrue(s, s.contains("Включите GPS") && s.contains("[Разрешить работу в фоне]"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        button(a, "Разрешить работу в фоне").performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void positionsReachTheServerWithNameAndConsent() throws Exception {
        String token = "job5-sending-trip-00001";
        ActivityController<? extends Activity> c = consent(token);
        service();
        String first = sendPosition(token, 53.9);
        assertTrue(first, first.contains("\"lat\":53.9") && first.contains("\"name\":\"Иванов Пётр\"")
                && first.contains("\"consent\":true"));
        String second = sendPosition(token, 54.0);
        assertTrue(second, second.contains("\"lat\":54") && second.contains("\"consent\":true"));
        assertTrue(Trip.sp(app).getLong("sent", 0) > 0);
        c.pause().resume();
        assertTrue(screen(c.get(), "последняя отправка").contains("последняя отправка"));

        new WakeReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(app).getNextStartedService());
        Trip.running(app, false);
        new WakeReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopButtonStopsServiceFlagAndAlarm() throws Exception {
        Activity a = consent("job6-stopping-trip-0001").get();
        screen(a, "[Остановить передачу]");
        button(a, "Остановить передачу").performClick();
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(Trip.running(app));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals("Передача остановлена", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(a, null).contains("[Согласен, включить]"));
    }

    @Test
    public void tripEndStopsSendingFromServiceAndFromScreen() throws Exception {
        String token = "job7-finished-trip-0001";
        String link = TripTest.trip(token, "201", "");
        Trip.parse(link).save(app);
        Trip.running(app, true);
        // In the background, as WakeReceiver raises it.
        TrackService.start(app);
        service();
        TripTest.trip(token, "201", "18.12 15:40");
        sendPosition(token, 53.9);
        assertFalse(Trip.running(app));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        Trip.running(app, true);
        ActivityController<? extends Activity> c = open(view(link));
        String s = screen(c.get(), "Отслеживание по этому рейсу закончено: 18.12 15:40");
        assertTrue(s, s.contains("[Закрыть рейс]"));
        assertFalse(Trip.running(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
        button(c.get(), "Закрыть рейс").performClick();
        assertNull(Trip.load(app));
        assertTrue(screen(c.get(), null).contains("Рейс не выбран"));
    }
}
