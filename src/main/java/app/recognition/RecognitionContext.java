/*
 * Wraps the native recognition context that processes frames under a license key. create builds it
 * from a license key, database path, OS release, SDK type, device model, package name, a device id
 * and two platform strings. Frames are sent with processFrame, and startNewFrameSequence and
 * endFrameSequence bracket a run of frames; one status code reports a sequence not started. Any
 * status other than unknown or success becomes a StatusException.
 */
package app.recognition;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.scandit.recognition.Native;

import java.io.File;
import java.util.UUID;

public final class RecognitionContext extends NativeObject {
  /**
   * Version and status codes come from the native library at class load.
   */
  public static final String FRAMEWORK_VERSION = Native.sc_get_framework_version();

  public static final int STATUS_UNKNOWN = Native.SC_RECOGNITION_CONTEXT_STATUS_UNKNOWN_get();

  public static final int STATUS_SUCCESS = Native.SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get();

  public static final int STATUS_INTERNAL_ERROR = Native.SC_RECOGNITION_CONTEXT_STATUS_INTERNAL_ERROR_get();

  public static final int STATUS_FRAME_SEQUENCE_NOT_STARTED = Native.SC_RECOGNITION_CONTEXT_STATUS_FRAME_SEQUENCE_NOT_STARTED_get();

  public static final int STATUS_UNSUPPORTED_IMAGE_DATA = Native.SC_RECOGNITION_CONTEXT_STATUS_UNSUPPORTED_IMAGE_DATA_get();

  public static final int STATUS_INCONSISTENT_IMAGE_DATA = Native.SC_RECOGNITION_CONTEXT_STATUS_INCONSISTENT_IMAGE_DATA_get();

  public static final int STATUS_NO_NETWORK_CONNECTION = Native.SC_RECOGNITION_CONTEXT_STATUS_NO_NETWORK_CONNECTION_get();

  public static final int STATUS_LICENSE_VALIDATION_FAILED = Native.SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_get();

  public static final int STATUS_LICENSE_VALIDATION_FAILED_400 = Native.SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_400_get();

  public static final int STATUS_LICENSE_VALIDATION_FAILED_403 = Native.SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_403_get();

  public static final int STATUS_LICENSE_KEY_MISSING = Native.SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_MISSING_get();

  public static final int STATUS_LICENSE_KEY_EXPIRED = Native.SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_EXPIRED_get();

  public static final int STATUS_INVALID_PLATFORM = Native.SC_RECOGNITION_CONTEXT_STATUS_INVALID_PLATFORM_get();

  public static final int STATUS_INVALID_APP_ID = Native.SC_RECOGNITION_CONTEXT_STATUS_INVALID_APP_ID_get();

  public static final int STATUS_INVALID_DEVICE = Native.SC_RECOGNITION_CONTEXT_STATUS_INVALID_DEVICE_get();

  public static final int STATUS_INVALID_SDK_VERSION = Native.SC_RECOGNITION_CONTEXT_STATUS_INVALID_SDK_VERSION_get();

  /**
   * Read in the constructor, so setSdkType affects only contexts created after it.
   */
  private static String sdkType = "native_low_level";
  private static String devicePrefsName = "com.scandit.device_id";
  private static String deviceIdKey = "device_id";

  private RecognitionContext(Context context, String licenseKey, File databasePath, String platform, String targetPlatform) {
    // databasePath must be non-null, since getAbsolutePath is called on it.
    super(Native.sc_recognition_context_new_full(licenseKey, databasePath.getAbsolutePath(), "android", Build.VERSION.RELEASE, sdkType, Build.MODEL, context.getPackageName(), getDeviceId(context), platform, targetPlatform));
  }

  public static RecognitionContext create(Context context, String licenseKey, File databasePath, String platform, String targetPlatform) {
    return new RecognitionContext(context, licenseKey, databasePath, platform, targetPlatform);
  }

  /**
   * Prefers a stored id, then the secure android_id if it has at least 16 characters, else
   * generates and stores a new one. Only generated ids are persisted: a UUID string loses its 4
   * hyphens to give 32 hex characters, plus the 8-character prefix, 40 in total.
   */
  private static String getDeviceId(Context context) {
    // Mode 0 is MODE_PRIVATE.
    SharedPreferences prefs = context.getSharedPreferences(devicePrefsName, 0);
    String deviceId = prefs.getString(deviceIdKey, null);
    if(deviceId != null) {
      return deviceId;
    } else {
      String deviceId2 = Settings.Secure.getString(context.getContentResolver(), "android_id");
      if(deviceId2 != null && deviceId2.length() >= 16) {
        return deviceId2;
      } else {
        deviceId2 = "bad1d000" + UUID.randomUUID().toString().replace("-", "");
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(deviceIdKey, deviceId2);
        // apply writes in the background; the value is already visible to later reads from these
        // prefs.
        ed.apply();
        return deviceId2;
      }
    }
  }

  public static void setSdkType(String newSdkType) {
    sdkType = newSdkType;
  }

  @Override
  protected void release(long handle) {
    Native.sc_recognition_context_release(handle);
  }

  public void endFrameSequence() {
    Native.sc_recognition_context_end_frame_sequence(this.handle);
  }

  public void processFrame(ImageDescription description, byte[] frameData) {
    // The native call returns a result handle that must be freed whatever the status.
    long handle = Native.sc_recognition_context_process_frame(this.handle, description.getHandle(), frameData);
    int status = Native.ScProcessFrameResult_status_get(handle);

    // finally frees the result even when a StatusException is thrown.
    try {
      // Unknown is treated like success, so only explicit error codes throw.
      if(status != STATUS_UNKNOWN && status != STATUS_SUCCESS) {
        String message = Native.sc_context_status_flag_get_message(status);
        throw new StatusException(status, message);
      }
    } finally {
      Native.delete_ScProcessFrameResult(handle);
    }
  }

  public void setGeographicalLocation(float geographicalLatitude, float geographicalLongitude) {
    Native.sc_recognition_context_set_geographical_location(this.handle, geographicalLatitude, geographicalLongitude);
  }

  public void startNewFrameSequence() {
    Native.sc_recognition_context_start_new_frame_sequence(this.handle);
  }
}
