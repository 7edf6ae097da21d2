/*
 * Supplies one shared OkHttp Dns whose lookup hands every hostname straight to Dns.SYSTEM, so
 * resolution matches the platform default. getInstance creates that instance lazily, using
 * double-checked locking on the volatile field so only one instance is built.
 */
package com.cyrevo.stream.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * DNS resolver for OkHttp that delegates to the system DNS.
 */
public class NexusSecureDns implements Dns {

    private static volatile NexusSecureDns sInstance;

    public static NexusSecureDns getInstance() {
        if (sInstance == null) {
            synchronized (NexusSecureDns.class) {
                if (sInstance == null) {
                    sInstance = new NexusSecureDns();
                }
            }
        }
        return sInstance;
    }

    private NexusSecureDns() {
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return Dns.SYSTEM.lookup(hostname);
    }
}
