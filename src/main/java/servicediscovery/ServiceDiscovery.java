/*
 * Closeable base for a service-discovery client bound to one address: open returns a
 * DnsServiceClient for it, and callers register or remove ServiceListeners per service type, look
 * up a ServiceInfo by type and name, and stop it.
 */
package servicediscovery;

import discoveryimpl.DnsServiceClient;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

public abstract class ServiceDiscovery
implements Closeable {
    public static ServiceDiscovery open(InetAddress address) throws IOException {
        return new DnsServiceClient(address, null);
    }

    public abstract void addServiceListener(String type, ServiceListener listener);

    public abstract void stop();

    public abstract ServiceInfo getServiceInfo(String type, String name);

    public abstract void removeServiceListener(String type, ServiceListener listener);

    public static interface Marker {
    }

}
