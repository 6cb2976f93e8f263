/*
 * Blocks threads in await until open is called; close resets it so that later awaits block again.
 */
package app.util;

public class Gate
{
    private final Object lock;
    private volatile boolean opened;
    private volatile boolean cancelled = false;

    public Gate(boolean initialValue)
    {
        this.lock = new Object();
        this.opened = false;
        this.opened = initialValue;

    }

    public void close()
    {
        opened = false;
    }

    public void open()
    {
        synchronized (lock)
        {
            opened = true;
            lock.notifyAll();
        }
    }

    public void await()
            throws InterruptedException
    {
        synchronized (lock)
        {
            // Looping re-checks the flag after each wake, so a spurious wakeup keeps waiting.
            while (!opened)
            {
                lock.wait();
                if (cancelled)
                {
                    break;
                }

            }
            cancelled = false;
        }
    }
}
