/*
 * Holds the intent action, the local broadcast event names and the extra key that the Wi-Fi
 * configuration service and its server workers use to signal the rest of the app.
 */
package com.solnotor.tgconfiguration;

public class Constants {
    class Action {
        static final String ACTION_MAIN = "com.solnotor.mywellness.equipment.gc2.MAIN";
    }

    class Events {
        static final String WIFI_MANAGER_START = "com.solnotor.mywellness.equipment.gc2.WIFI_MANAGER_START";
        static final String WIFI_MANAGER_STOPPED = "com.solnotor.mywellness.equipment.gc2.WIFI_MANAGER_STOPPED";
        static final String CONSOLE_SETUP_SUCCESS = "com.solnotor.mywellness.equipment.gc2.CONSOLE_SETUP_SUCCESS";
    }

    public class Extra {
        static final String CONSOLE = "console";
    }
}
