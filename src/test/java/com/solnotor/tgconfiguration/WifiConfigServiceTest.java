/*
 * Runs WifiConfigService under Robolectric and acts as consoles over real loopback sockets on port
 * 5000. Setup starts the service with a map from number to config bytes and registers a local
 * receiver that records every broadcast in order. Teardown stops the service and waits until the
 * port refuses connections, so the next test can open it again. A console writes a handshake
 * string, reads back the config bytes for that handshake, then sends its IP. It expects a
 * CONSOLE_SETUP_SUCCESS broadcast carrying a Console.
 */
package com.solnotor.tgconfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnotor.tgconfiguration.model.Console;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigServiceTest {
    /**
     * Each handshake string selects one map entry: HANDSHAKE_12 gets CONFIG_12 and HANDSHAKE_14
     * gets CONFIG_14, as the tests assert.
     */
    private static final String HANDSHAKE_12 = "950C08C6-1109-479C-A462-558831B0CC7D";
    private static final String HANDSHAKE_14 = "DD46DC55-5D12-4A79-8E17-940AF6100885";
    /**
     * Each config begins with its own map key as the first byte, so a swapped reply fails the
     * array comparison. The lengths differ (5 and 6), so each read takes exactly one reply.
     */
    private static final byte[] CONFIG_12 = {12, 'a', 'p', '1', '2'};
    private static final byte[] CONFIG_14 = {14, 'a', 'p', '1', '4', 1};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Tests treat index 0 as the WIFI_MANAGER_START event posted during setup, which is why later
     * events are counted from index 1.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<WifiConfigService> service;

    @Before
    public void startService() {
        // The receiver is registered before the service starts, so the start event is caught.
        IntentFilter filter = new IntentFilter(Constants.Events.WIFI_MANAGER_START);
        filter.addAction(Constants.Events.CONSOLE_SETUP_SUCCESS);
        filter.addAction(Constants.Events.WIFI_MANAGER_STOPPED);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        HashMap<Integer, byte[]> configs = new HashMap<>();
        configs.put(12, CONFIG_12);
        configs.put(14, CONFIG_14);
        // Robolectric records the intent sent by start instead of running the service. The intent
        // is taken from the shadow and driven through create and startCommand by hand.
        WifiConfigService.start(context, configs);
        Intent started = shadowOf(context).getNextStartedService();
        service = Robolectric.buildService(WifiConfigService.class, started).create().startCommand(0, 1);
        // Idling the main looper delivers the pending local broadcasts, including the start event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopService() throws InterruptedException {
        // Null when stopClosesPortAndCancelsNotification already called this method, so the @After
        // run then only unregisters the receiver.
        if (service != null) {
            WifiConfigService.stop(context);
            service.destroy();
            service = null;
            shadowOf(Looper.getMainLooper()).idle();
            // Blocks until the port refuses connections, so the next test's service can listen on
            // it.
            awaitPortRefused();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void startOpensPortAndPostsOngoingNotification() throws IOException {
        assertEquals(Constants.Events.WIFI_MANAGER_START, broadcasts.get(0).getAction());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.wifi_config_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.wifi_config_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_gc2_wifi_config, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A successful connect and close shows the port is accepting.
        connect().close();
    }

    @Test
    public void eachConsoleGetsItsVersionBytesAndItsIpIsBroadcast() throws IOException {
        try (Socket console12 = connect(); Socket console14 = connect()) {
            assertArrayEquals(CONFIG_12, handshake(console12, HANDSHAKE_12, CONFIG_12.length));
            // the second console is served while the first one is still connected
            assertArrayEquals(CONFIG_14, handshake(console14, HANDSHAKE_14, CONFIG_14.length));
            // IPs are sent in reverse order, 14 then 12, so the asserted broadcast order follows
            // when each IP arrives, not connection order.
            sendIp(console14, "10.1.0.14");
            sendIp(console12, "10.1.0.12");
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Three broadcasts: the start event plus one success per console.
        assertEquals(3, broadcasts.size());
        assertConsole(broadcasts.get(1), "10.1.0.14");
        assertConsole(broadcasts.get(2), "10.1.0.12");
    }

    @Test
    public void wrongHandshakeGetsNoBytesAndNoBroadcast() throws IOException {
        try (Socket console = connect()) {
            // This string matches neither handshake. The service must close without sending bytes,
            // so read returns -1 for end of stream.
            console.getOutputStream().write("00000000-0000-0000-0000-000000000000".getBytes("UTF-8"));
            console.shutdownOutput();
            // The 5000 ms timeout turns a hung service into a SocketTimeoutException instead of a
            // stuck test.
            console.setSoTimeout(5000);
            assertEquals(-1, console.getInputStream().read());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the start event was broadcast, with no success for this console.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void stopClosesPortAndCancelsNotification() throws InterruptedException {
        // Runs the teardown early so its effects can be checked. It clears service, so the later
        // @After run skips the stop steps.
        stopService();
        assertEquals(Constants.Events.WIFI_MANAGER_STOPPED, broadcasts.get(1).getAction());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // A ConnectException here is the same refusal that awaitPortRefused waits for.
        assertThrows(ConnectException.class, WifiConfigServiceTest::connect);
    }

    private static Socket connect() throws IOException {
        // Every console connects to loopback port 5000, where the service is expected to listen.
        return new Socket(InetAddress.getLoopbackAddress(), 5000);
    }

    // a closed server socket still takes connections until its thread's blocked accept() returns
    private static void awaitPortRefused() throws InterruptedException {
        // Up to 100 tries 10 ms apart, about one second, then returns silently even if the port
        // still accepts.
        for (int i = 0; i < 100; i++) {
            try {
                connect().close();
            } catch (ConnectException refused) {
                return;
            } catch (IOException e) {
                // reset while the port closes
            }
            Thread.sleep(10);
        }
    }

    private static byte[] handshake(Socket console, String handshake, int configLength) throws IOException {
        console.getOutputStream().write(handshake.getBytes("UTF-8"));
        // readNBytes blocks until configLength bytes arrive or the stream ends. A short reply
        // returns fewer bytes and fails assertArrayEquals.
        return console.getInputStream().readNBytes(configLength);
    }

    // the console sends its IP, closes its side and waits until the service closes the connection
    private static void sendIp(Socket console, String ip) throws IOException {
        console.getOutputStream().write(ip.getBytes("UTF-8"));
        console.shutdownOutput();
        assertEquals(-1, console.getInputStream().read());
    }

    private static void assertConsole(Intent intent, String ip) {
        assertEquals(Constants.Events.CONSOLE_SETUP_SUCCESS, intent.getAction());
        // The Console arrives as a Serializable extra, hence the cast.
        Console console = (Console) intent.getSerializableExtra(Constants.Extra.CONSOLE);
        assertEquals(ip, console.getIpAddress());
        // Only the timestamp's presence is checked, since its value depends on when the service
        // handled the IP.
        assertNotNull(console.getTimestamp());
    }
}
