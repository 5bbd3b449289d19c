/*
 * Listens for UDP datagrams on port 5200 on a background thread started by the constructor, takes
 * a heading number out of each text message and passes every finite value to the navigation
 * callback. release stops the loop by setting the flag and closing the socket, which also ends a
 * blocked receive with an exception that is printed before the loop exits.
 */
package com.cynovik.museum.navigation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class BuriNaviOrientation implements OrientationGetter, Runnable {
    private static final String TAG = BuriNaviOrientation.class.getName();
    private final DatagramSocket mSocket;
    private final NavigationCallback mNavigationCallback;
    private volatile boolean interrupted;

    public BuriNaviOrientation(NavigationCallback navigationCallback) throws SocketException {
        mSocket = new DatagramSocket(5200);
        mNavigationCallback = navigationCallback;
        new Thread(this, "buri-navi-receive").start();
    }

    @Override
    public void run() {
        byte[] msg = new byte[1024];
        DatagramPacket packet = new DatagramPacket(msg, msg.length);
        while (!interrupted) {
            try {
                mSocket.receive(packet);
                // Text after the first "bDir," marker is the heading: "bDir,45.5" splits into ""
                // and "45.5", giving 45.5, while a packet without the marker yields one piece and
                // is skipped.
                String[] data = new String(packet.getData(), 0, packet.getLength()).split("bDir,");
                if (data.length > 1 && data[1].length() > 0)
                    try {
                        float orientation = Float.parseFloat(data[1]);
                        if (!Float.isNaN(orientation) && !Float.isInfinite(orientation))
                            mNavigationCallback.onNewOrientation(orientation);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        interrupted = true;
        mSocket.close();
    }
}
