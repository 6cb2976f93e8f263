/*
 * Makes multicast DNS lookups available through the app's ServiceDiscovery API, using one JmDNS
 * instance opened on the given address. Each app listener is wrapped in a jmDNS listener that
 * forwards added, removed and resolved events, and the wrapper is kept per service type so that
 * removal can hand jmDNS the same object. Events and service infos come back as thin Event and
 * Info views that read through to the jmDNS objects. stop only withdraws this device's
 * announcements, while close shuts the JmDNS instance down.
 */
package discoveryimpl;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;

import servicediscovery.ServiceDiscovery;
import servicediscovery.ServiceEvent;
import servicediscovery.ServiceInfo;
import servicediscovery.ServiceListener;

/**
 * ServiceDiscovery over multicast DNS, backed by jmDNS on one local address.
 */
public class DnsServiceClient extends ServiceDiscovery {
    private final JmDNS jmdns;
    /** The jmDNS listener that forwards to each app listener, per service type. */
    private final Map<String, Map<ServiceListener, javax.jmdns.ServiceListener>> forwarders =
            new HashMap<String, Map<ServiceListener, javax.jmdns.ServiceListener>>();

    public DnsServiceClient(InetAddress address, String name) throws IOException {
        jmdns = JmDNS.create(address, name);
    }

    @Override
    public synchronized void addServiceListener(String type, final ServiceListener listener) {
        // The inner map for a type is created on its first listener and is never dropped, even
        // after its last listener is removed.
        Map<ServiceListener, javax.jmdns.ServiceListener> byListener = forwarders.get(type);
        if (byListener == null) {
            byListener = new HashMap<ServiceListener, javax.jmdns.ServiceListener>();
            forwarders.put(type, byListener);
        }
        // Adding the same listener twice for one type is ignored, so jmDNS holds one forwarder and
        // one removal undoes it.
        if (byListener.containsKey(listener)) {
            return;
        }
        javax.jmdns.ServiceListener forwarder = new javax.jmdns.ServiceListener() {
            @Override
            public void serviceAdded(javax.jmdns.ServiceEvent event) {
                listener.serviceAdded(new Event(event));
            }

            @Override
            public void serviceRemoved(javax.jmdns.ServiceEvent event) {
                listener.serviceRemoved(new Event(event));
            }

            @Override
            public void serviceResolved(javax.jmdns.ServiceEvent event) {
                listener.serviceResolved(new Event(event));
            }
        };
        // The forwarder is stored because jmDNS removes a listener by the object it was given, and
        // removeServiceListener must pass that same instance.
        byListener.put(listener, forwarder);
        jmdns.addServiceListener(type, forwarder);
    }

    @Override
    public synchronized void removeServiceListener(String type, ServiceListener listener) {
        Map<ServiceListener, javax.jmdns.ServiceListener> byListener = forwarders.get(type);
        // An unknown type or listener gives null, and jmDNS is then not called.
        javax.jmdns.ServiceListener forwarder = byListener == null ? null : byListener.remove(listener);
        if (forwarder != null) {
            jmdns.removeServiceListener(type, forwarder);
        }
    }

    @Override
    public ServiceInfo getServiceInfo(String type, String name) {
        javax.jmdns.ServiceInfo info = jmdns.getServiceInfo(type, name);
        // Null when jmDNS has no info for that type and name.
        return info == null ? null : new Info(info);
    }

    /**
     * Withdraws what this device announced; the listeners and the open socket stay, so lookups
     * can go on.
     */
    @Override
    public void stop() {
        jmdns.unregisterAllServices();
    }

    @Override
    public void close() throws IOException {
        jmdns.close();
    }

    private class Event extends ServiceEvent {
        private final javax.jmdns.ServiceEvent event;

        Event(javax.jmdns.ServiceEvent event) {
            // The event's source and getManager are both this client, not the JmDNS instance.
            super(DnsServiceClient.this);
            this.event = event;
        }

        @Override
        public ServiceDiscovery getManager() {
            return DnsServiceClient.this;
        }

        @Override
        public ServiceInfo getInfo() {
            // Each call wraps the jmDNS info anew, and gives null when the event carries none.
            return event.getInfo() == null ? null : new Info(event.getInfo());
        }

        @Override
        public String getName() {
            return event.getName();
        }

        @Override
        public String getType() {
            return event.getType();
        }
    }

    private static class Info extends ServiceInfo {
        private final javax.jmdns.ServiceInfo info;

        Info(javax.jmdns.ServiceInfo info) {
            this.info = info;
        }

        @Override
        public int getPort() {
            return info.getPort();
        }

        @Override
        public Inet4Address[] getInet4Addresses() {
            return info.getInet4Addresses();
        }
    }
}
