/*
 * Works out the areas the barcode scanner searches, in the coordinate space a matrix defines. If
 * an area is configured for the current orientation, it is mapped directly. If not, the settings'
 * active area and scan center are mapped and written to the native scanner settings, and the areas
 * the native side derives are read back. Override mode then replaces both constraints.
 */
package app.picker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.scandit.recognition.Native;

import display.DensityUtils;
import recognition.ScannerSettings;

public abstract class ScanAreas {
    /**
     * Picks active area 0 for horizontal and 1 otherwise, maps it and the scan center through the
     * matrix, and hands both to the native settings with the orientation as 1 or 0. The native
     * point and rectangle are deleted right after that call and must not be used later; the
     * returned areas are read back from the native settings afterwards.
     */
    private static barcode.ScanArea computeRestrictedArea(boolean horizontal, Matrix matrix, barcode.ScanSettings settings) {
        final PointF center = settings.getScanCenter();
        final RectF area = horizontal ? settings.getActiveArea(0) : settings.getActiveArea(1);
        final RectF mappedRect = new RectF();
        matrix.mapRect(mappedRect, area);
        float[] center2d = new float[]{ center.x, center.y };
        matrix.mapPoints(center2d);
        final long mappedCenter = Native.sc_point_f_make(center2d[0], center2d[1]);
        final long scRect =
                Native.sc_rectangle_f_make(mappedRect.left, mappedRect.top, mappedRect.width(),
                        mappedRect.height());
        Native.sc_barcode_scanner_settings_set_restricted_scan_area(settings.getScannerSettings().getHandle(), scRect,
                mappedCenter, horizontal ? 1 : 0);
        Native.delete_ScPoint(mappedCenter);
        Native.delete_ScRectangleF(scRect);
        final barcode.ScanArea settingsArea = new barcode.ScanArea();
        final ScannerSettings nativeSettings = settings.getScannerSettings();
        settingsArea.locationArea = nativeSettings.getLocationArea();
        settingsArea.searchArea = nativeSettings.getSearchArea();
        settingsArea.scanArea = nativeSettings.getScanArea();
        settingsArea.primaryConstraint = nativeSettings.getPrimaryConstraint();
        settingsArea.secondaryConstraint = nativeSettings.getSecondaryConstraint();
        return settingsArea;
    }

    public static barcode.ScanArea computeScanArea(Context context, Matrix matrix, barcode.ScanSettings settings) {
        // A null context counts as horizontal, so the horizontal area or active area 0 is used.
        final boolean horizontal = context == null || DensityUtils.isHorizontal(context);
        final barcode.ScanArea settingsArea;
        if (horizontal && settings.getHorizontalArea() != null) {
            settingsArea = mapArea(matrix, settings.getHorizontalArea());
        } else if (!horizontal && settings.getVerticalArea() != null) {
            settingsArea = mapArea(matrix, settings.getVerticalArea());
        } else {
            settingsArea = computeRestrictedArea(horizontal, matrix, settings);
        }
        if (settings.isOverrideMode()) {
            settingsArea.primaryConstraint = settingsArea.secondaryConstraint = ScannerSettings.OVERRIDE_CONSTRAINT;
        }
        return settingsArea;
    }

    /**
     * Maps the three rectangles into the new ScanArea's own rectangles, which must already exist
     * because mapRect writes into its first argument, and copies both constraints unchanged.
     */
    private static barcode.ScanArea mapArea(Matrix matrix, barcode.ScanArea area) {
        final barcode.ScanArea mappedArea = new barcode.ScanArea();
        matrix.mapRect(mappedArea.scanArea, area.scanArea);
        matrix.mapRect(mappedArea.locationArea, area.locationArea);
        matrix.mapRect(mappedArea.searchArea, area.searchArea);
        mappedArea.primaryConstraint = area.primaryConstraint;
        mappedArea.secondaryConstraint = area.secondaryConstraint;
        return mappedArea;
    }
}
