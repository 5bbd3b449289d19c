/*
 * Holds navigation device settings in process-wide static fields with defaults, which
 * NttNavigationCallback reads when it builds commands. Only the auto direction and stimulation
 * pattern setters also push a command at once; the other setters just store the value for later
 * commands.
 */
package com.cynovik.museum.navigation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

public class NttSettings {
    public static final int DEFAULT_NTT_PORT = 5100;
    static final int DEFAULT_USE_BINARY = 1;
    static final int DEFAULT_USE_SDCARD = 0;
    static final boolean DEFAULT_AUTO_DIR_MODE = true;
    static final int DEFAULT_VIBRATE_STRENGTH = 1;
    static final int DEFAULT_STIM_PATTERN = 1;
    static boolean sAutoDirMode = DEFAULT_AUTO_DIR_MODE;
    static int sStimPattern = 1;
    static int sNttPort = DEFAULT_NTT_PORT;
    static int sUseBinary = DEFAULT_USE_BINARY;
    static int sUseSdcard = DEFAULT_USE_SDCARD;
    static int sVibrateStrength = DEFAULT_VIBRATE_STRENGTH;

    public static void setNttPort(int nttPort) {
        sNttPort = nttPort;
    }

    public static int getNttPort() {
        return sNttPort;
    }

    private static final void sendCommand(String command) {
        // Each call sends from a new thread and a new socket to the local host, at the port stored
        // when the thread runs; send failures are only printed.
        new Thread(() -> {
            try {
                DatagramSocket socket = new DatagramSocket();
                socket.send(new DatagramPacket(command.getBytes(), command.length(), InetAddress.getLocalHost(), sNttPort));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static void setAutoDirMode(boolean autoDirMode) {
        sAutoDirMode = autoDirMode;
        // Enabled maps to 2 and disabled to 0, e.g. "bAutoDirComp,2".
        sendCommand(String.format(Locale.US, "bAutoDirComp,%d", autoDirMode ? 2 : 0));
    }

    public static boolean isAutoDirMode() {
        return sAutoDirMode;
    }

    public static void setStimPattern(int stimPattern) {
        sStimPattern = stimPattern;
        sendCommand(String.format(Locale.US, "bSetStimPatt,%d", stimPattern));
    }

    public static int getStimPattern() {
        return sStimPattern;
    }

    public static void setVibrateStrength(int vibrateStrength) {
        // Stored as a level that NttNavigationCallback maps to a strength, with 0 strongest and 2
        // weakest.
        sVibrateStrength = vibrateStrength;
    }

    public static int getVibrateStrength() {
        return sVibrateStrength;
    }

    public static void setUseBinary(int useBinary) {
        sUseBinary = useBinary;
    }

    /**
     * Returns an int, which is formatted straight into the bSave command.
     */
    public static int isUseBinary() {
        return sUseBinary;
    }

    public static void setUseSdcard(int useSdcard) {
        sUseSdcard = useSdcard;
    }

    public static int isUseSdcard() {
        return sUseSdcard;
    }
}
