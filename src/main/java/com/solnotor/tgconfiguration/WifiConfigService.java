/*
 * Keeps the Wi-Fi configuration server running while showing an ongoing notification. Callers use
 * the static start, which packs a map of protocol version to payload into intent extras, and the
 * static stop. onStartCommand unpacks the map and starts the WifiConfigManager created in
 * onCreate, while onDestroy stops it and removes the notification. Both static methods also
 * broadcast a local started or stopped event.
 */
package com.solnotor.tgconfiguration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;

public class WifiConfigService extends Service {
    /**
     * Holds the list of versions; each payload travels in its own extra, named by its version
     * number as a string.
     */
    private static final String ARGS_WIFI_PROTCOLOS_VERSIONS = "wifi_protcolos_versions";
    private static final int NOTIFICATION_ID = 1000;

    private WifiConfigManager mWifiConfigManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWifiConfigManager = new WifiConfigManager(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rebuilds the map that start packed: for versions {12, 14} it reads the extras "12" and
        // "14".
        int[] wifiProtocolsVersions = intent.getIntArrayExtra(ARGS_WIFI_PROTCOLOS_VERSIONS);
        HashMap<Integer, byte[]> wifiConfiguration = new HashMap<>();
        for (int version : wifiProtocolsVersions) {
            wifiConfiguration.put(version, intent.getByteArrayExtra(String.valueOf(version)));
        }

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.wifi_config_notification_title);
            String channelDescription = getString(R.string.wifi_config_notification_text);
            // Notification channels exist only from Android O on; the builder below uses the same
            // channel id.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel("channel_config_solnotor_eq", channelName, importance);
                notificationChannel.setDescription(channelDescription);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Throws if port 5000 can't be bound, and the catch then stops the service. If the
            // manager is already running, the new map is ignored.
            mWifiConfigManager.start(wifiConfiguration);

            Intent mainIntent = new Intent();
            mainIntent.setAction(Constants.Action.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Tapping the notification opens the activity that handles ACTION_MAIN in the default
            // category.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "channel_config_solnotor_eq");
            // Marked ongoing, so the user can't swipe it away while the server listens.
            builder.setSmallIcon(R.drawable.ic_gc2_wifi_config)
                    .setContentTitle(getString(R.string.wifi_config_notification_title))
                    .setContentText(getString(R.string.wifi_config_notification_text))
                    .setContentIntent(mainPendingIntent)
                    .setOngoing(true);

            Notification notification = builder.build();
            NotificationManagerCompat.from(getApplicationContext()).notify(NOTIFICATION_ID, notification);

        } catch (IOException e) {
            Log.d(WifiConfigManager.TAG, "problem start wifi config manager", e);
            // Stops the service and broadcasts WIFI_MANAGER_STOPPED, which answers the start event
            // already sent by the static start.
            stop(this);
        }
        // The service is not recreated if the system kills it, so the server runs only after an
        // explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closes the listening socket; workers with open connections finish on their own
            // threads.
            mWifiConfigManager.stop();
            NotificationManagerCompat.from(getApplicationContext()).cancel(NOTIFICATION_ID);
        } catch (IOException e) {
            Log.d(WifiConfigManager.TAG, "problem stop wifi config manager", e);
        }
    }

    public static void start(Context context, HashMap<Integer, byte[]> wifiConfiguration) {
        Intent serviceIntent = new Intent(context, WifiConfigService.class);

        int[] wifiProtocolsVersions = new int[wifiConfiguration.keySet().size()];

        {
            int i = 0;
            for (int version : wifiConfiguration.keySet()) {
                wifiProtocolsVersions[i] = version;
                // Each payload goes in an extra named after its version, matching the lookup in
                // onStartCommand.
                serviceIntent.putExtra(String.valueOf(version), wifiConfiguration.get(version));
                i++;
            }
        }

        serviceIntent.putExtra(ARGS_WIFI_PROTCOLOS_VERSIONS, wifiProtocolsVersions);
        context.startService(serviceIntent);

        // Sent as soon as startService returns, before onStartCommand has tried to bind the port,
        // so listeners may still get WIFI_MANAGER_STOPPED if binding fails.
        Intent serviceResult = new Intent(Constants.Events.WIFI_MANAGER_START);
        LocalBroadcastManager.getInstance(context).sendBroadcast(serviceResult);
    }

    public static void stop(Context context) {
        // onDestroy does the actual shutdown, and the stopped broadcast is sent even if the
        // service was not running.
        context.stopService(new Intent(context, WifiConfigService.class));
        Intent serviceResult = new Intent(Constants.Events.WIFI_MANAGER_STOPPED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(serviceResult);
    }
}
