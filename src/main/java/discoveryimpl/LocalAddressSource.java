package discoveryimpl;

import java.net.InetAddress;

import javax.jmdns.NetworkTopologyDiscovery;

import servicediscovery.LocalAddressProvider;

/**
 * The addresses of this device that service discovery can use, as jmDNS finds them.
 */
public class LocalAddressSource implements LocalAddressProvider {
    @Override
    public InetAddress[] getLocalAddresses() {
        return NetworkTopologyDiscovery.Factory.getInstance().getInetAddresses();
    }
}
