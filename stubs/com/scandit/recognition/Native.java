/*
 * Stand-in for the Scandit SDK's native recognition engine (com.scandit.recognition.Native, a JNI
 * library not served by any registry). Only the members the app's vendored engine wrappers
 * (app/picker, app/recognition) call. Constants are plain ints; every engine object is a handle to
 * a small table of the values set on it, so what is set reads back. Frames are taken and answered
 * with SUCCESS; the engine itself (recognition, focus decisions) is not rebuilt: a camera device.
 */
package com.scandit.recognition;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the JNI library, where each handle points at native memory, handles here are numbers
 * counting up from 1 in one static map. A handle that was released, or never made, reads back each
 * getter's fallback (0, 0f or 0L), and releasing it again does nothing.
 */
public class Native {
    private static final Map<Long, Map<String, Object>> objects = new HashMap<Long, Map<String, Object>>();
    private static long nextHandle = 1;

    private static synchronized long create(Object... keyValues) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        objects.put(nextHandle, values);
        return nextHandle++;
    }

    private static synchronized void set(long handle, String key, Object value) {
        Map<String, Object> values = objects.get(handle);
        if (values != null) {
            values.put(key, value);
        }
    }

    private static synchronized Object get(long handle, String key, Object absent) {
        Map<String, Object> values = objects.get(handle);
        Object value = values == null ? null : values.get(key);
        return value == null ? absent : value;
    }

    private static synchronized void delete(long handle) {
        objects.remove(handle);
    }

    // Focus ranges, triggers, image layouts, checksums
    public static int SC_FOCUS_RANGE_NEAR_get() { return 1; }
    public static int SC_FOCUS_RANGE_FAR_get() { return 2; }
    public static int SC_FOCUS_RANGE_FULL_get() { return 3; }
    public static int SC_FOCUS_TRIGGER_NONE_get() { return 0; }
    public static int SC_FOCUS_TRIGGER_AT_POINT_get() { return 1; }
    public static int SC_FOCUS_TRIGGER_CONTINUOUS_get() { return 2; }
    public static int SC_IMAGE_LAYOUT_UNKNOWN_get() { return 0; }
    public static int SC_IMAGE_LAYOUT_GRAY_8U_get() { return 1; }
    public static int SC_IMAGE_LAYOUT_RGB_8U_get() { return 2; }
    public static int SC_IMAGE_LAYOUT_RGBA_8U_get() { return 3; }
    public static int SC_IMAGE_LAYOUT_ARGB_8U_get() { return 4; }
    public static int SC_IMAGE_LAYOUT_YPCBCR_8U_get() { return 5; }
    public static int SC_IMAGE_LAYOUT_YPCRCB_8U_get() { return 6; }
    public static int SC_IMAGE_LAYOUT_YUYV_8U_get() { return 7; }
    public static int SC_CHECKSUM_NONE_get() { return 0; }
    public static int SC_CHECKSUM_MOD_10_get() { return 1; }
    public static int SC_CHECKSUM_MOD_11_get() { return 2; }
    public static int SC_CHECKSUM_MOD_16_get() { return 4; }
    public static int SC_CHECKSUM_MOD_43_get() { return 8; }
    public static int SC_CHECKSUM_MOD_47_get() { return 16; }
    public static int SC_CHECKSUM_MOD_103_get() { return 32; }
    public static int SC_CHECKSUM_MOD_1010_get() { return 64; }
    public static int SC_CHECKSUM_MOD_1110_get() { return 128; }

    // Recognition context status flags and their messages
    private static final String[] STATUS_MESSAGES = {
        "Unknown", "Success", "Internal error", "Frame sequence not started", "Unsupported image data",
        "Inconsistent image data", "No network connection", "License validation failed",
        "License validation failed (400)", "License validation failed (403)", "License key missing",
        "License key expired", "Invalid platform", "Invalid app id", "Invalid device", "Invalid SDK version",
    };
    public static int SC_RECOGNITION_CONTEXT_STATUS_UNKNOWN_get() { return 0; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get() { return 1; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_INTERNAL_ERROR_get() { return 2; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_FRAME_SEQUENCE_NOT_STARTED_get() { return 3; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_UNSUPPORTED_IMAGE_DATA_get() { return 4; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_INCONSISTENT_IMAGE_DATA_get() { return 5; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_NO_NETWORK_CONNECTION_get() { return 6; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_get() { return 7; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_400_get() { return 8; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_403_get() { return 9; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_MISSING_get() { return 10; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_EXPIRED_get() { return 11; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_PLATFORM_get() { return 12; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_APP_ID_get() { return 13; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_DEVICE_get() { return 14; }
    public static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_SDK_VERSION_get() { return 15; }

    public static String sc_context_status_flag_get_message(int status) {
        return status >= 0 && status < STATUS_MESSAGES.length ? STATUS_MESSAGES[status] : STATUS_MESSAGES[0];
    }

    /**
     * A fixed text, not the library's version string.
     */
    public static String sc_get_framework_version() { return "stand-in"; }

    // Recognition context
    public static long sc_recognition_context_new_full(String licenseKey, String databasePath, String platform,
            String platformVersion, String sdkType, String deviceModel, String appId, String deviceId,
            String framework, String targetPlatform) {
        // No license check is made, and the database path, platform, SDK type, device model and
        // framework arguments are dropped. So no license status ever comes out of this stub, while
        // the library's context validates the key and has the license flags above to report.
        return create("licenseKey", licenseKey, "appId", appId, "deviceId", deviceId, "sequence", Boolean.FALSE);
    }

    public static void sc_recognition_context_release(long context) { delete(context); }

    public static void sc_recognition_context_start_new_frame_sequence(long context) { set(context, "sequence", Boolean.TRUE); }

    public static void sc_recognition_context_end_frame_sequence(long context) { set(context, "sequence", Boolean.FALSE); }

    public static void sc_recognition_context_set_geographical_location(long context, float latitude, float longitude) {
        set(context, "latitude", latitude);
        set(context, "longitude", longitude);
    }

    /** A frame outside a started frame sequence is refused, as the engine does. */
    public static long sc_recognition_context_process_frame(long context, long description, byte[] frame) {
        // The image description and the frame bytes are never read and no barcode is found: the
        // result holds only a status. For example, a frame after start_new_frame_sequence gives
        // status 1, and one after end_frame_sequence gives status 3.
        boolean started = (Boolean) get(context, "sequence", Boolean.FALSE);
        return create("status", started ? SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get()
                : SC_RECOGNITION_CONTEXT_STATUS_FRAME_SEQUENCE_NOT_STARTED_get());
    }

    public static int ScProcessFrameResult_status_get(long result) { return (Integer) get(result, "status", 0); }

    public static void delete_ScProcessFrameResult(long result) { delete(result); }

    // Image description
    public static long sc_image_description_new() { return create(); }
    public static void sc_image_description_release(long d) { delete(d); }
    public static long sc_image_description_get_width(long d) { return (Integer) get(d, "width", 0); }
    public static long sc_image_description_get_height(long d) { return (Integer) get(d, "height", 0); }
    public static void sc_image_description_set_width(long d, int v) { set(d, "width", v); }
    public static void sc_image_description_set_height(long d, int v) { set(d, "height", v); }
    public static void sc_image_description_set_layout(long d, int v) { set(d, "layout", v); }
    public static void sc_image_description_set_memory_size(long d, int v) { set(d, "memorySize", v); }
    public static void sc_image_description_set_first_plane_offset(long d, int v) { set(d, "firstPlaneOffset", v); }
    public static void sc_image_description_set_first_plane_row_bytes(long d, int v) { set(d, "firstPlaneRowBytes", v); }
    public static void sc_image_description_set_second_plane_offset(long d, int v) { set(d, "secondPlaneOffset", v); }
    public static void sc_image_description_set_second_plane_row_bytes(long d, int v) { set(d, "secondPlaneRowBytes", v); }

    // Object tracker
    public static long sc_object_tracker_new(long context, Object listener) { return create("enabled", 0, "listener", listener); }
    public static void sc_object_tracker_release(long tracker) { delete(tracker); }
    public static int sc_object_tracker_is_enabled(long tracker) { return (Integer) get(tracker, "enabled", 0); }
    public static void sc_object_tracker_set_enabled(long tracker, int enabled) { set(tracker, "enabled", enabled); }

    // Symbology settings (reference counted)
    public static void sc_symbology_settings_retain(long settings) {
        set(settings, "references", (Integer) get(settings, "references", 0) + 1);
    }

    public static void sc_symbology_settings_release(long settings) {
        int references = (Integer) get(settings, "references", 1) - 1;
        if (references <= 0) {
            delete(settings);
        } else {
            set(settings, "references", references);
        }
    }

    public static void sc_symbology_settings_set_extension_enabled(long settings, String extension, int enabled) {
        set(settings, "extension:" + extension, enabled);
    }

    // Geometry
    public static long sc_point_f_make(float x, float y) { return create("x", x, "y", y); }
    public static long sc_rectangle_f_make(float x, float y, float width, float height) {
        return create("position", sc_point_f_make(x, y), "size", create("width", width, "height", height));
    }
    public static float ScPointF_x_get(long point) { return (Float) get(point, "x", 0f); }
    public static float ScPointF_y_get(long point) { return (Float) get(point, "y", 0f); }
    public static long ScRectangleF_position_get(long rect) { return (Long) get(rect, "position", 0L); }
    public static long ScRectangleF_size_get(long rect) { return (Long) get(rect, "size", 0L); }
    public static float ScSizeF_width_get(long size) { return (Float) get(size, "width", 0f); }
    public static float ScSizeF_height_get(long size) { return (Float) get(size, "height", 0f); }
    public static int ScPoint_x_get(long point) { return Math.round((Float) get(point, "x", 0f)); }
    public static int ScPoint_y_get(long point) { return Math.round((Float) get(point, "y", 0f)); }
    public static long ScQuadrilateral_top_left_get(long quad) { return (Long) get(quad, "topLeft", 0L); }
    public static long ScQuadrilateral_top_right_get(long quad) { return (Long) get(quad, "topRight", 0L); }
    public static long ScQuadrilateral_bottom_left_get(long quad) { return (Long) get(quad, "bottomLeft", 0L); }
    public static long ScQuadrilateral_bottom_right_get(long quad) { return (Long) get(quad, "bottomRight", 0L); }
    public static void delete_ScPoint(long point) { delete(point); }

    public static void delete_ScRectangleF(long rect) {
        delete(ScRectangleF_position_get(rect));
        delete(ScRectangleF_size_get(rect));
        delete(rect);
    }

    public static void sc_barcode_scanner_settings_set_restricted_scan_area(long settings, long rect, long center, int horizontal) {
        set(settings, horizontal != 0 ? "restrictedAreaHorizontal" : "restrictedAreaVertical", rect);
        set(settings, "scanCenter", center);
    }

    // Focus
    public static long new_ScFocusOptions() { return create(); }
    public static void delete_ScFocusOptions(long options) { delete(options); }
    public static void ScFocusOptions_requires_initial_manual_focus_set(long options, int value) { set(options, "initialManualFocus", value); }
    public static void ScFocusOptions_focus_at_point_set(long options, int value) { set(options, "focusAtPoint", value); }
    public static void ScFocusOptions_supported_focus_modes_set(long options, int modes) { set(options, "modes", modes); }
    public static void ScFocusOptions_auto_focus_trigger_interval_set(long options, float seconds) { set(options, "interval", seconds); }

    /**
     * The options handle is ignored, so nothing set through the ScFocusOptions setters has any
     * effect here. Every machine starts with full range and no trigger.
     */
    public static long sc_focus_state_machine_new(long options) {
        return create("range", SC_FOCUS_RANGE_FULL_get(), "trigger", SC_FOCUS_TRIGGER_NONE_get());
    }

    public static void sc_focus_state_machine_release(long machine) { delete(machine); }

    public static void sc_focus_state_machine_set_focus_range(long machine, int range, int trigger) {
        set(machine, "range", range);
        set(machine, "trigger", trigger);
    }

    public static void sc_focus_state_machine_manual_focus_at_xy(long machine, float x, float y) {
        set(machine, "trigger", SC_FOCUS_TRIGGER_AT_POINT_get());
        set(machine, "point", new float[] {x, y});
    }

    /** The next focus step: the pending trigger (then none) at the requested point, in the set range. */
    public static long sc_focus_state_machine_update(long machine) {
        // The auto-focus interval is never read, so no timed trigger is produced. Only
        // manual_focus_at_xy or set_focus_range changes the trigger. For example, after
        // manual_focus_at_xy(0.2, 0.8) the first update gives trigger 1 at (0.2, 0.8), and the
        // next gives trigger 0 at the same point. With no manual focus the point is the centre
        // (0.5, 0.5).
        float[] point = (float[]) get(machine, "point", new float[] {0.5f, 0.5f});
        long event = create("range", get(machine, "range", SC_FOCUS_RANGE_FULL_get()), "trigger", get(machine, "trigger", 0),
                "rect", sc_rectangle_f_make(point[0], point[1], 0f, 0f));
        if ((Integer) get(machine, "trigger", 0) == SC_FOCUS_TRIGGER_AT_POINT_get()) {
            set(machine, "trigger", SC_FOCUS_TRIGGER_NONE_get());
        }
        return event;
    }

    public static int ScFocusEvent_range_get(long event) { return (Integer) get(event, "range", 0); }
    public static int ScFocusEvent_trigger_get(long event) { return (Integer) get(event, "trigger", 0); }
    public static long ScFocusEvent_rect_get(long event) { return (Long) get(event, "rect", 0L); }

    public static void delete_ScFocusEvent(long event) {
        delete_ScRectangleF(ScFocusEvent_rect_get(event));
        delete(event);
    }
}
