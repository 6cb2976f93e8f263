/*
 * Callbacks a listener registered with ServiceDiscovery receives when a service is added, removed
 * or resolved.
 */
package servicediscovery;

import java.util.EventListener;

public interface ServiceListener
extends EventListener {
    public void serviceAdded(ServiceEvent serviceEvent);

    public void serviceRemoved(ServiceEvent serviceEvent);

    public void serviceResolved(ServiceEvent serviceEvent);
}
