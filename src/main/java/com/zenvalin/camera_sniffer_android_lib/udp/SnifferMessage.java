/*
 * Holds a named text value, a sender address and a timestamp in whole seconds since the epoch,
 * which defaults to the current time. toString gives "name timestamp value", e.g. "lock 42 hi",
 * and leaves the address out.
 */
package com.zenvalin.camera_sniffer_android_lib.udp;

import java.net.InetAddress;

public class SnifferMessage {
    private long timestamp = 0;
    private String name;
    private String value;
    private InetAddress address;

    public SnifferMessage(final String n, final String v) {
        this(n,v,null);
    }
    public SnifferMessage(final String n, final String v, final InetAddress a) {
        this(n,v,a,System.currentTimeMillis()/1000);
    }
    public SnifferMessage(final String n, final String v, final InetAddress a, final long t) {
        this.name = n;
        this.value = v;
        this.timestamp = t;
        this.address = a;
    }

    @Override
    public String toString() {
        return name +" "+ timestamp +" "+ value;
    }
}
