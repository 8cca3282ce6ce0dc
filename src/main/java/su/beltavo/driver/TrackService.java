package su.beltavo.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Передача геопозиции по рейсу: служба переднего плана с уведомлением берёт точки у
 * LocationManager раз в несколько минут и отправляет их с токеном рейса на его сервер.
 */
public class TrackService extends Service implements LocationListener {

    private static final String CHANNEL = "track";
    private static final long EVERY_MS = 3 * 60_000L;

    /** Одна отправка за раз, по порядку точек. */
    private final ExecutorService net = Executors.newSingleThreadExecutor();
    private LocationManager lm;

    static void start(Context ctx) {
        WakeReceiver.schedule(ctx);
        ctx.startForegroundService(new Intent(ctx, TrackService.class));
    }

    static void stop(Context ctx) {
        WakeReceiver.cancel(ctx);
        ctx.stopService(new Intent(ctx, TrackService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Передача геопозиции",
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Геопозиция передаётся")
                .setContentText("Выключится само после выгрузки")
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(1, n);
        if (lm == null) {
            lm = getSystemService(LocationManager.class);
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Without the permission or the provider there is nothing to send from it.
                try { lm.requestLocationUpdates(p, EVERY_MS, 0, this, Looper.getMainLooper()); }
                catch (Exception ignored) { }
            }
        }
        return START_STICKY;
    }

    @Override public void onLocationChanged(Location l) {
        net.execute(() -> send(l));
    }

    private void send(Location l) {
        Trip t = Trip.load(this);
        if (t == null) return;
        SharedPreferences sp = Trip.sp(this);
        try {
            JSONObject p = new JSONObject()
                    .put("lat", l.getLatitude()).put("lon", l.getLongitude())
                    .put("acc", l.getAccuracy()).put("t", l.getTime())
                    .put("name", sp.getString("name", ""))
                    .put("consent", sp.getBoolean("consent", false));
            JSONObject info = t.send(p);
            sp.edit().putLong("sent", System.currentTimeMillis()).apply();
            // Рейс завершён на сервере: передачу выключаем и в фоне.
            if (!info.optString("end").isEmpty()) {
                Trip.running(this, false);
                stop(this);
            }
        } catch (Exception ignored) {
            // Точка не принята: следующая попытка — со следующей точкой.
        }
    }

    // До API 30 у этих методов нет реализации по умолчанию.
    @Override public void onProviderEnabled(String p) { }
    @Override public void onProviderDisabled(String p) { }
    @Override public void onStatusChanged(String p, int status, Bundle extras) { }

    @Override public void onDestroy() {
        if (lm != null) lm.removeUpdates(this);
        net.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
