package servicediscovery;

import java.net.Inet4Address;

/**
 * A service that discovery has resolved: where it answers.
 */
public abstract class ServiceInfo {
    public abstract int getPort();

    public abstract Inet4Address[] getInet4Addresses();
}
