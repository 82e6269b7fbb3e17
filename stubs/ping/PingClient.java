/*
 * run returns the milliseconds one reachability check took, so a host that never answers yields
 * about the timeout rather than failing.
 */
package ping;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import result.PingResult;

/**
 * Stand-in for the ping library that no registry here serves: resolves the host and times a real
 * reachability check (InetAddress.isReachable) of the address.
 * When the system property "ping.host" is set, it replaces the host of every ping, so that tests
 * and runs aim pings at this machine (127.0.0.1) or at a name that does not resolve.
 */
public class PingClient {
    public static final String HOST_PROPERTY = "ping.host";

    private final String host;
    private int timeout = 1000;

    private PingClient(String host) {
        this.host = host;
    }

    public static PingClient forHost(String host) {
        return new PingClient(System.getProperty(HOST_PROPERTY, host));
    }

    public PingClient setTimeout(int ms) {
        this.timeout = ms;
        return this;
    }

    /** Throws UnknownHostException when the host does not resolve. */
    public PingResult run() throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        long start = System.nanoTime();
        try {
            address.isReachable(timeout);
        } catch (IOException e) {
            // An unreachable address still took the time measured below.
        }
        return new PingResult((System.nanoTime() - start) / 1_000_000f);
    }
}
