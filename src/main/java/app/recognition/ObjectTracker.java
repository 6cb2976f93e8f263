/*
 * Wraps a native object tracker bound to a recognition context. The maps and the dirty flag are
 * static, so every instance shares them. reset clears tracked and pending objects and the flag,
 * consumeDirty reads and clears the flag, and setEnabled clears the tracked map when the enabled
 * state actually changes.
 */
package app.recognition;

import com.scandit.recognition.Native;

import java.util.HashMap;
import java.util.Map;

public class ObjectTracker extends NativeObject {
  private static Map trackedObjects = new HashMap();
  private static Map pendingObjects = new HashMap();
  private static Map observedObjects = new HashMap();
  private static boolean dirty = false;

  private static ObjectTrackerListener defaultListener = new ObjectTrackerListener() {
  };

  public ObjectTracker(RecognitionContext recognitionContext) {
    // Every tracker gets the same listener, which overrides no methods.
    super(Native.sc_object_tracker_new(recognitionContext.getHandle(), defaultListener));
  }

  @Override
  protected void release(long handle) {
    Native.sc_object_tracker_release(handle);
  }

  public void reset() {
    trackedObjects.clear();
    pendingObjects.clear();
    dirty = false;
  }

  public boolean consumeDirty() {
    boolean ret = ObjectTracker.dirty;
    ObjectTracker.dirty = false;
    return ret;
  }

  /**
   * Returns the shared static map itself, so callers see later clears.
   */
  public synchronized Map getTrackedObjects() {
    return trackedObjects;
  }

  public boolean isEnabled() {
    return Native.sc_object_tracker_is_enabled(this.handle) == 1;
  }

  public void setEnabled(boolean value) {
    // Comparing first means the tracked map is cleared only on a real state change.
    if((value?1:0) != Native.sc_object_tracker_is_enabled(this.handle)) {
      trackedObjects.clear();
    }

    Native.sc_object_tracker_set_enabled(this.handle, value?1:0);
  }
}
