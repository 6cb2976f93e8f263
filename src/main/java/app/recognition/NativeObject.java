/*
 * Holds a native handle plus whether this wrapper must free it. dispose calls the subclass's
 * release at most once, because it then zeroes the handle, and finalize calls dispose as a
 * fallback.
 */
package app.recognition;

public abstract class NativeObject {
  protected boolean ownsHandle;
  protected long handle;

  protected NativeObject(long handle, boolean ownsHandle) {
    this.handle = handle;
    this.ownsHandle = ownsHandle;
  }

  protected abstract void release(long handle);

  public synchronized void dispose() {
    if(this.ownsHandle && this.handle != 0L) {
      try {
        this.release(this.handle);
      } catch (Exception ignored) {
        // Failures while releasing the native handle are ignored.
      }
    }

    // Zeroed even when not owned, so getHandle returns 0 after dispose.
    this.handle = 0L;
  }

  public long getHandle() {
    return this.handle;
  }

  @Override
  protected void finalize() throws Throwable {
    this.dispose();
    super.finalize();
  }

  protected NativeObject(long handle) {
    this(handle, true);
  }
}
