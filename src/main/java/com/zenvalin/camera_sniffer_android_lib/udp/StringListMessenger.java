package com.zenvalin.camera_sniffer_android_lib.udp;

import android.content.Context;

import java.util.ArrayList;

/**
 * Represents a UDP messenger which stores the received messages as strings in an arrayList
 */
public class StringListMessenger extends UdpMessenger {

    /** Holds the received messages */
    ArrayList<String> strings;

    /**
     * Constructor.
     *
     * @param context   The context, so as to have access to the WifiManager
     * @param lockName  The name of the lock
     * @param port      The desired port
     */
    public StringListMessenger(Context context, String lockName, int port) {
        super(context, lockName, port);
        strings = new ArrayList<String>();
    }

    @Override
    public Runnable createReceiveTask(String message) {
        return null;
    }


}
