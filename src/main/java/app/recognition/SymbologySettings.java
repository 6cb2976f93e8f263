/*
 * Wraps native symbology settings whose handle comes from package code. The constructor retains
 * the handle and release drops that reference, so each wrapper balances its own retain when
 * disposed. Checksum codes are read from the native library at class load.
 */
package app.recognition;

import com.scandit.recognition.Native;

public class SymbologySettings extends NativeObject {
  public static final int CHECKSUM_NONE = Native.SC_CHECKSUM_NONE_get();

  public static final int CHECKSUM_MOD_10 = Native.SC_CHECKSUM_MOD_10_get();

  public static final int CHECKSUM_MOD_11 = Native.SC_CHECKSUM_MOD_11_get();

  public static final int CHECKSUM_MOD_47 = Native.SC_CHECKSUM_MOD_47_get();

  public static final int CHECKSUM_MOD_43 = Native.SC_CHECKSUM_MOD_43_get();

  public static final int CHECKSUM_MOD_103 = Native.SC_CHECKSUM_MOD_103_get();

  public static final int CHECKSUM_MOD_1010 = Native.SC_CHECKSUM_MOD_1010_get();

  public static final int CHECKSUM_MOD_1110 = Native.SC_CHECKSUM_MOD_1110_get();

  public static final int CHECKSUM_MOD_16 = Native.SC_CHECKSUM_MOD_16_get();

  /**
   * Retaining here lets dispose release without freeing settings the caller still uses.
   */
  SymbologySettings(long native_handle) {
    super(native_handle);
    Native.sc_symbology_settings_retain(native_handle);
  }

  @Override
  protected void release(long handle) {
    Native.sc_symbology_settings_release(handle);
  }

  public void setExtensionEnabled(String extensionName, boolean value) {
    // The boolean goes to native as 1 or 0; the extension name is passed unchanged.
    Native.sc_symbology_settings_set_extension_enabled(this.handle, extensionName, value?1:0);
  }
}
