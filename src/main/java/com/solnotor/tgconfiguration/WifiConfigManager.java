/*
 * Runs a TCP server on port 5000 that hands ready-made Wi-Fi configuration bytes to consoles that
 * connect to it. start creates a Server thread that accepts connections and spawns one Worker
 * thread per socket, and all workers share the map from protocol version to payload passed to
 * start. A worker works out the protocol from a handshake string and writes the matching payload.
 * It then reads the console's reply until the connection closes and broadcasts that reply locally
 * as the console's IP address. stop closes the listening socket, which ends the accept loop, and a
 * later start opens a new server with a new map.
 */
package com.solnotor.tgconfiguration;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solnotor.tgconfiguration.model.ApPasswordTypes;
import com.solnotor.tgconfiguration.model.Console;
import com.solnotor.tgconfiguration.model.MeasurementSystemTypes;
import com.solnotor.tgconfiguration.model.WifiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

class WifiConfigManager {
    public static final String TAG = "WifiConfigManager";

    /**
     * Protocol versions are also the keys of the payload map and the first byte of an encoded
     * record.
     */
    private static final int VERSION_PROTOCOL_12 = 12;
    private static final int VERSION_PROTOCOL_14 = 14;
    private static final int SERVER_PORT = 5000;

    private static final String ENCODING = "UTF-8";

    private static final String HANDSHAKE_PACKET14 =        "DD46DC55-5D12-4A79-8E17-940AF6100885";
    /**
     * This is HANDSHAKE_PACKET14 without its first character (35 bytes); see Worker.run for why it
     * matches.
     */
    private static final String HANDSHAKE_PACKET14_BUG =    "D46DC55-5D12-4A79-8E17-940AF6100885";
    private static final String HANDSHAKE_PACKET12 =        "950C08C6-1109-479C-A462-558831B0CC7D";

    private Context mContext;
    /**
     * Null when no server is running, which makes repeated start or stop calls no-ops.
     */
    private Server mServer;

    /**
     * Stores the application context rather than the caller's, so the server threads hold no
     * reference to the calling component.
     */
    public WifiConfigManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Does nothing if a server is already running, so a new map is ignored until stop is called.
     * The port is bound in the Server constructor, and if that throws IOException, mServer stays
     * null.
     */
    public void start(HashMap<Integer, byte[]> wifiConfiguration) throws IOException {
        if (mServer == null) {
            mServer = new Server(mContext, SERVER_PORT, wifiConfiguration);
            mServer.startServer();
        }
    }

    /**
     * Closing the socket makes the blocked accept in Server.run throw, after which the loop sees
     * the socket closed and the thread ends. Workers already running keep their own sockets.
     */
    public void stop() throws IOException {
        if (mServer != null) {
            mServer.stopServer();
            mServer = null;
        }
    }

    static class Server extends Thread {
        private HashMap<Integer, byte[]> wifiConfiguration;
        private ServerSocket mServerSocket;
        private Context mContext;

        /**
         * The socket is bound here rather than in run, so a bind failure reaches the caller of
         * start.
         */
        Server(Context context, int port, HashMap<Integer, byte[]> wifiConfiguration) throws IOException {
            mContext = context;
            this.wifiConfiguration = wifiConfiguration;
            mServerSocket = new ServerSocket(port);
        }

        void startServer() {
            Log.d(TAG, "start server");
            start();
        }

        void stopServer() throws IOException {
            Log.d(TAG, "stop server");
            mServerSocket.close();
        }

        @Override
        public void run() {
            // An accept failure is swallowed and the loop retries; the loop only exits once
            // stopServer has closed the socket.
            while (!mServerSocket.isClosed()) {
                try {
                    Socket socket = mServerSocket.accept();
                    Log.d(TAG, "accept: " + socket.getInetAddress().getHostAddress());
                    // Each connection gets its own thread, so a slow console doesn't block
                    // accepting others.
                    new Worker(mContext, socket, wifiConfiguration).startWorker();
                } catch (IOException e) {
                }
            }
        }
    }

    static class Worker extends Thread {
        private Context mContext;
        private HashMap<Integer, byte[]> wifiConfiguration;
        private Socket mSocket;

        public Worker(Context context, Socket socket, HashMap<Integer, byte[]> wifiConfiguration) {
            mContext = context;
            mSocket = socket;
            this.wifiConfiguration = wifiConfiguration;
        }

        public void startWorker() {
            Log.d(TAG, "start worker");
            start();
        }

        @Override
        public void run() {
            try {
                // Prepare input stream for reads
                final InputStream inputStream = mSocket.getInputStream();

                final int protocolVersion;
                boolean versionChecking;

                // The three checks read from the same stream in turn, so each starts where the
                // previous one stopped. Example: a client sending HANDSHAKE_PACKET14 fails the
                // version 12 check on its first byte ('D' against '9'). The bug check then reads
                // the remaining 35 bytes, which equal HANDSHAKE_PACKET14_BUG, so protocol 14 is
                // chosen.
                versionChecking = checkHandshakePacket12(inputStream);
                if (versionChecking) {
                    protocolVersion = VERSION_PROTOCOL_12;
                } else {
                    versionChecking = checkHandshakePacket14_BUG(inputStream);
                    if (versionChecking) {
                        protocolVersion = VERSION_PROTOCOL_14;
                    } else {
                        versionChecking = checkHandshakePacket14(inputStream);
                        if (versionChecking) {
                            protocolVersion = VERSION_PROTOCOL_14;
                        } else {
                            // The finally block still closes the socket, and nothing is written to
                            // the client.
                            Log.d(TAG, "handshake fail");
                            return;
                        }
                    }
                }

                // Payloads arrive already encoded through WifiConfigService.start; nothing in this
                // path builds them.
                byte[] wifiConfigBytes = wifiConfiguration.get(protocolVersion);

                Log.d(TAG, "wifi config: " + Arrays.toString(wifiConfigBytes));
                mSocket.getOutputStream().write(wifiConfigBytes);

                // Reads every remaining byte until the console closes its side. Each byte becomes
                // one char, so the reply is treated as single-byte text such as a dotted IPv4
                // address.
                final InputStream ipStream = mSocket.getInputStream();
                int val;
                StringBuilder sbIp = new StringBuilder();
                while ((val = ipStream.read()) > -1) {
                    sbIp.append((char) val);
                }
                final String consoleIp = sbIp.toString();

                // The Console extra carries the reply as its IP address plus the time it was
                // received, and LocalBroadcastManager delivers it only within this app.
                Intent serviceResult = new Intent(Constants.Events.CONSOLE_SETUP_SUCCESS);
                serviceResult.putExtra(Constants.Extra.CONSOLE, new Console()
                        .setTimestamp(new Date())
                        .setIpAddress(consoleIp));
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(serviceResult);
            } catch (IOException e) {
                // connection errors are ignored
            } finally {
                // Runs on every path, including handshake failure, so every worker closes its
                // socket.
                try {
                    mSocket.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Returns true once all 36 bytes of HANDSHAKE_PACKET12 have matched in order. It returns
         * false at the first mismatch, at end of stream or at a zero byte, because the loop only
         * continues while read returns more than 0. A mismatch at position i has consumed i + 1
         * bytes.
         */
        private static boolean checkHandshakePacket12(InputStream inputStream) throws IOException {
            byte[] tryHandshakeVersion12 = HANDSHAKE_PACKET12.getBytes(ENCODING);

            int o;
            for (int i = 0; (o = inputStream.read()) > 0 && i < tryHandshakeVersion12.length; i++) {
                if (o != tryHandshakeVersion12[i]) {
                    return false;
                } else if ((i + 1) == tryHandshakeVersion12.length) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same matching as checkHandshakePacket12, against the 35 bytes of HANDSHAKE_PACKET14_BUG.
         */
        private static boolean checkHandshakePacket14_BUG(InputStream inputStream) throws IOException {
            byte[] tryHandshakeVersion14Bug = HANDSHAKE_PACKET14_BUG.getBytes(ENCODING);
            int o;
            for (int i = 0; (o = inputStream.read()) > 0 && i < tryHandshakeVersion14Bug.length; i++) {
                if (o != tryHandshakeVersion14Bug[i]) {
                    return false;
                } else if ((i + 1) == tryHandshakeVersion14Bug.length) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same matching as checkHandshakePacket12, against the 36 bytes of HANDSHAKE_PACKET14.
         */
        private static boolean checkHandshakePacket14(InputStream inputStream) throws IOException {
            byte[] tryHandshakeVersion14 = HANDSHAKE_PACKET14.getBytes(ENCODING);
            int o;
            for (int i = 0; (o = inputStream.read()) > 0 && i < tryHandshakeVersion14.length; i++) {
                if (o != tryHandshakeVersion14[i]) {
                    return false;
                } else if ((i+1) == tryHandshakeVersion14.length) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Encodes a WifiConfig into a fixed record of 156 bytes, or 157 for protocol 14, with
         * unwritten bytes left zero so shorter strings are zero-padded. Offsets: version 0, SSID
         * 1, password 34, WEP key 98, DHCP flag 99, address, gateway, netmask and DNS at 100, 104,
         * 108 and 112, facility URL 116, measurement flag 148, bike number 149, a further IPv4
         * address at 150 and a 16-bit value at 154.
         */
        private static byte[] wifiConfigToBytes(WifiConfig wifiConfig, int protocolVersion) throws IOException {
            int unitySelfTrailByte = 0;
            if (protocolVersion == VERSION_PROTOCOL_14) {
                unitySelfTrailByte = 1;
            }

            byte[] result = new byte[156 + unitySelfTrailByte];

            result[0] = (byte) protocolVersion;         // protocol version (12 or 14)
            // The SSID must encode to at most 33 bytes to stay before the password field at 34; a
            // longer one overwrites that field.
            byte[] apName = wifiConfig.getApSsid().getBytes(ENCODING);
            System.arraycopy(apName, 0, result, 1, apName.length);

            // For _None the password field is left unwritten.
            if (!wifiConfig.getApPasswordTypes().equals(ApPasswordTypes._None)) {
                byte[] apPassword = wifiConfig.getApPassword().getBytes(ENCODING);
                System.arraycopy(apPassword, 0, result, 34, apPassword.length);
            }

            // Only WEP configurations carry a key number; every other type writes 0.
            result[98] = (byte) (wifiConfig.getApPasswordTypes().equals(ApPasswordTypes._Wep) ? wifiConfig.getWepKey() : 0);
            result[99] = (byte) (wifiConfig.getDhcp() ? 1 : 0);

            byte[] ip;

            // A null address is encoded as 0.0.0.0. Passing a host name rather than a literal to
            // getByName may trigger a DNS lookup.
            if (wifiConfig.getIp() != null) {
                ip = Inet4Address.getByName(wifiConfig.getIp()).getAddress();
            } else {
                ip = new byte[]{0, 0, 0, 0};
            }
            System.arraycopy(ip, 0, result, 100, ip.length);

            byte[] gateway;

            if (wifiConfig.getGateway() != null) {
                gateway = Inet4Address.getByName(wifiConfig.getGateway()).getAddress();
            } else {
                gateway = new byte[]{0, 0, 0, 0};
            }
            System.arraycopy(gateway, 0, result, 104, gateway.length);

            byte[] netMask;

            if (wifiConfig.getNetmask() != null) {
                netMask = Inet4Address.getByName(wifiConfig.getNetmask()).getAddress();
            } else {
                netMask = new byte[]{0, 0, 0, 0};
            }
            System.arraycopy(netMask, 0, result, 108, netMask.length);

            byte[] dns;

            if (wifiConfig.getDns() != null) {
                dns = Inet4Address.getByName(wifiConfig.getDns()).getAddress();
            } else {
                dns = new byte[]{0, 0, 0, 0};
            }
            System.arraycopy(dns, 0, result, 112, dns.length);

            // The URL field spans bytes 116 to 147, so the URL must encode to at most 32 bytes.
            byte[] url = wifiConfig.getFacilityUrl().getBytes(ENCODING);
            System.arraycopy(url, 0, result, 116, url.length);

            // Writes 0 for _Metric and 1 for any other measurement system.
            result[148] = (byte) (wifiConfig.getMeasurementSystem().equals(MeasurementSystemTypes._Metric) ? 0 : 1);
            result[149] = wifiConfig.getmBikeNumber().byteValue();

            byte[] unityIpSelf;

            if (wifiConfig.getUnitySelfIp() != null) {
                unityIpSelf = Inet4Address.getByName(wifiConfig.getUnitySelfIp()).getAddress();
            } else {
                unityIpSelf = new byte[]{0, 0, 0, 0};
            }
            System.arraycopy(unityIpSelf, 0, result, 150, unityIpSelf.length);

            int unitySelfUd = Integer.valueOf(wifiConfig.getUnitiySelfUd());

            // Big-endian order: 5000 (0x1388) puts 0x13 at 154 and 0x88 at 155, and any bits above
            // 16 are dropped.
            byte[] unitySelfUdB = {(byte) (unitySelfUd >> 8), (byte) unitySelfUd};
            result[154] = unitySelfUdB[0];
            result[155] = unitySelfUdB[1];

            // Only protocol 14 allocates the trailing byte at 156.
            if (protocolVersion == VERSION_PROTOCOL_14) {
                result[156] = wifiConfig.getDisplayType().byteValue();
            }

            return result;
        }
    }
}
