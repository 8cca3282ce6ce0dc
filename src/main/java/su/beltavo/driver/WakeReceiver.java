/*
 * Keeps TrackService alive during a trip through a chain of one-shot alarms: each time the alarm
 * fires it starts the service and arms the next alarm. schedule() and cancel() both build the same
 * PendingIntent through pi(), so cancel() removes whichever alarm schedule() last set.
 */
package su.beltavo.driver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Пока идёт поездка, будильник каждые 5 минут поднимает TrackService.
 */
public class WakeReceiver extends BroadcastReceiver {

    /**
     * Request code shared by schedule() and cancel(). Both must build identical PendingIntents to
     * refer to the same alarm.
     */
    static final int RQ = 31;
    private static final long INTERVAL_MS = 5 * 60_000L;

    @Override public void onReceive(Context ctx, Intent intent) {
        // When no trip is running or none is stored, the chain ends here because nothing is
        // rescheduled.
        if (!Trip.running(ctx) || Trip.load(ctx) == null) return;
        try { TrackService.start(ctx); } catch (Exception ignored) {}
        schedule(ctx); // закольцовываем — будильник разовый
    }

    static PendingIntent pi(Context ctx) {
        return PendingIntent.getBroadcast(ctx, RQ,
                new Intent(ctx, WakeReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long at = System.currentTimeMillis() + INTERVAL_MS;
        try {
            // setAndAllowWhileIdle can fire during Doze, but it does not guarantee exact timing.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(ctx));
        } catch (Exception ignored) {}
    }

    static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try { am.cancel(pi(ctx)); } catch (Exception ignored) {}
    }
}
