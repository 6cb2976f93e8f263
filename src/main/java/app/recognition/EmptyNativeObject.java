/*
 * Base for native wrappers created with a zero handle, which dispose skips releasing.
 */
package app.recognition;

public abstract class EmptyNativeObject extends NativeObject {
  protected EmptyNativeObject() {
    super(0L);
  }
}
