/*
 * Event handed to ServiceListener callbacks, carrying its source plus the discovery manager,
 * service info, name and type that subclasses supply.
 */
package servicediscovery;

import java.util.EventObject;

public abstract class ServiceEvent
extends EventObject
implements Cloneable {
    private static final long serialVersionUID = -8558445644541006271L;

    public ServiceEvent(Object source) {
        super(source);
    }

    public abstract ServiceDiscovery getManager();

    public abstract ServiceInfo getInfo();

    public abstract String getName();

    public abstract String getType();
}
