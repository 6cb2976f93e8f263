/*
 * Declares a source of InetAddress arrays, plus a holder that lazily creates one shared provider,
 * a LocalAddressSource from createInstance, on the first getInstance call.
 */
package servicediscovery;

import discoveryimpl.LocalAddressSource;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

public interface LocalAddressProvider {
    public InetAddress[] getLocalAddresses();

    public static abstract class ProviderHolder {
        /**
         * volatile is what makes double-checked locking work: a thread that sees a non-null
         * instance also sees it fully constructed.
         */
        private static volatile LocalAddressProvider instance;
        private static final AtomicReference contextRef;

        static {
            contextRef = new AtomicReference();
        }

        protected static LocalAddressProvider createInstance() {
            return new LocalAddressSource();
        }

        // Lazily creates the shared provider (double-checked locking)
        public static LocalAddressProvider getInstance() {
            // The unsynchronized first check skips locking once built; the second check inside the
            // lock stops two racing threads from both creating one.
            if (instance == null) {
                synchronized (ProviderHolder.class) {
                    if (instance == null) {
                        instance = ProviderHolder.createInstance();
                    }
                }
            }
            return instance;
        }
    }

}
