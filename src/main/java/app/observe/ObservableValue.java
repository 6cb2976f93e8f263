/*
 * Holds one value and tells registered ValueListener objects when it changes. addListener
 * registers a listener at most once, comparing by identity, and calls it at once with the current
 * value as both old and new. setValue skips updates that equal the current value; otherwise it
 * stores the new value and then notifies. The listener list is also the monitor that guards
 * registration, removal and notification.
 */
package app.observe;

import java.util.ArrayList;
import java.util.Iterator;

public class ObservableValue
{
    /**
     * Listeners in registration order; also the lock object for every change to this list.
     */
    private final ArrayList listeners;
    private Object value;

    public ObservableValue(Object initialValue)
    {
        listeners = new ArrayList();
        value = initialValue;
    }

    public boolean addListener(ValueListener listener)
    {
        synchronized (listeners)
        {
            Iterator iterator = listeners.iterator();

            ValueListener valueListener;

            do
            {
                if (!iterator.hasNext())
                {
                    listeners.add(listener);
                    Object obj = value;

                    // The immediate callback passes the current value as both arguments, so a new
                    // listener can align its state without waiting for a change.
                    listener.onValueChanged(obj, obj);
                    return true;
                }
                valueListener = (ValueListener)iterator.next();
            }
            while (valueListener != listener);

            // Reached only when the loop found this same instance, so a duplicate is neither added
            // again nor called.
            return false;
        }
    }

    public Object getValue()
    {
        return value;
    }

    public boolean removeListener(ValueListener valueListener)
    {
        synchronized (listeners)
        {
            // ArrayList.remove matches by equals and returns false when the listener was not
            // registered.
            boolean result = listeners.remove(valueListener);

            return result;
        }
    }

    /**
     * A null-to-null or equals() update is a no-op. Listeners run under the list lock, which is
     * reentrant, over a copy of the list, so a listener that adds or removes listeners during the
     * callback does not disturb the iteration.
     */
    public void setValue(Object newValue)
    {
        Object oldValue;

        if (newValue == null && value == null)
        {
            return;
        }

        boolean isEquals;

        isEquals = false;

        if (newValue != null)
        {
            oldValue = value;

            if (oldValue != null)
            {
                isEquals = newValue.equals(oldValue);
            }
        }

        if (isEquals)
        {
            return;
        }

        // The old value is captured before the overwrite so listeners receive the pair; a change
        // from non-null to null still notifies.
        oldValue = value;
        value = newValue;

        synchronized (listeners)
        {
            for (Object object_ : new ArrayList(listeners))
            {
                ((ValueListener)object_).onValueChanged(oldValue, newValue);
            }
        }
    }
}
