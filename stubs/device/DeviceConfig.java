/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The engine's device configuration. The SDK's table of device models with phase-detection
 * autofocus is the maker's data and is not here: no model is in any of its groups.
 */
package device;

import android.content.Context;

import barcode.ScanSettings;

import java.util.Locale;

/**
 * All 34 isPhaseAfModel checks return false for any argument, null included. create ignores its
 * context and keeps the model string as given, without normalizeModel.
 */
public class DeviceConfig {
    public static boolean forceTextureView;
    public static boolean forceSurfaceView;

    private final String model;
    private ScanSettings settings;

    private DeviceConfig(String model) {
        this.model = model;
    }

    public static DeviceConfig create(Context context, String model) {
        return new DeviceConfig(model);
    }

    public void applySettings(ScanSettings settings) {
        this.settings = settings;
    }

    public static String normalizeModel(String model) {
        return model == null ? "" : model.trim().toLowerCase(Locale.US);
    }

    public static boolean isPhaseAfModel1(String model) {
        return false;
    }

    public static boolean isPhaseAfModel2(String model) {
        return false;
    }

    public static boolean isPhaseAfModel3(String model) {
        return false;
    }

    public static boolean isPhaseAfModel4(String model) {
        return false;
    }

    public static boolean isPhaseAfModel5(String model) {
        return false;
    }

    public static boolean isPhaseAfModel6(String model) {
        return false;
    }

    public static boolean isPhaseAfModel7(String model) {
        return false;
    }

    public static boolean isPhaseAfModel8(String model) {
        return false;
    }

    public static boolean isPhaseAfModel9(String model) {
        return false;
    }

    public static boolean isPhaseAfModel10(String model) {
        return false;
    }

    public static boolean isPhaseAfModel11(String model) {
        return false;
    }

    public static boolean isPhaseAfModel12(String model) {
        return false;
    }

    public static boolean isPhaseAfModel13(String model) {
        return false;
    }

    public static boolean isPhaseAfModel14(String model) {
        return false;
    }

    public static boolean isPhaseAfModel15(String model) {
        return false;
    }

    public static boolean isPhaseAfModel16(String model) {
        return false;
    }

    public static boolean isPhaseAfModel17(String model) {
        return false;
    }

    public static boolean isPhaseAfModel18(String model) {
        return false;
    }

    public static boolean isPhaseAfModel19(String model) {
        return false;
    }

    public static boolean isPhaseAfModel20(String model) {
        return false;
    }

    public static boolean isPhaseAfModel21(String model) {
        return false;
    }

    public static boolean isPhaseAfModel22(String model) {
        return false;
    }

    public static boolean isPhaseAfModel23(String model) {
        return false;
    }

    public static boolean isPhaseAfModel24(String model) {
        return false;
    }

    public static boolean isPhaseAfModel25(String model) {
        return false;
    }

    public static boolean isPhaseAfModel26(String model) {
        return false;
    }

    public static boolean isPhaseAfModel27(String model) {
        return false;
    }

    public static boolean isPhaseAfModel28(String model) {
        return false;
    }

    public static boolean isPhaseAfModel29(String model) {
        return false;
    }

    public static boolean isPhaseAfModel30(String model) {
        return false;
    }

    public static boolean isPhaseAfModel31(String model) {
        return false;
    }

    public static boolean isPhaseAfModel32(String model) {
        return false;
    }

    public static boolean isPhaseAfModel33(String model) {
        return false;
    }

    public static boolean isPhaseAfModel34(String model) {
        return false;
    }
}
