/*
 * Chooses the size whose long-to-short side ratio is closest to the screen's, favouring larger
 * areas, with the long side capped at 1920 and some sizes excluded on specific device models.
 */
package app.picker2;

import java.util.List;

public class MaxAreaFitPicker extends SizePicker {

    @Override
    public int selectIndex(List<Size> sizes, int screenWidth, int screenHeight) {
        float screenRatio = screenWidth > screenHeight ? ((float) screenWidth)
                / ((float) screenHeight) : ((float) screenHeight) / ((float) screenWidth);

        int length = sizes.size();

        int selectedIndex = -1;
        int selectedArea = 0;
        // Best ratio distance so far; starting at 1.0 means the first candidate must come within
        // 0.7 of the screen ratio, or within 1.1 if its area is larger.
        float importes = 1.0f;

        for (int i = 0; i < length; i++) {
            int width = Math.max(sizes.get(i).width, sizes.get(i).height);
            int height = Math.min(sizes.get(i).width, sizes.get(i).height);

            float importance = Math.abs(screenRatio - ((float) width / (float) height));

            int pixelsArea = sizes.get(i).width * sizes.get(i).height;
            // For a 1920x1080 screen (ratio 1.778): 640x480 scores 0.444 and wins (0.744 < 1.0).
            // 1280x720 scores 0 and wins (0.3 < 0.444). 1920x1080 ties at 0 but has the larger
            // area and wins. 4000x3000 exceeds 1920 and is rejected, so index 2 is returned.
            boolean betterThanCurrent =
                    (width == 1920 && importance < importes) ||
                            importance + 0.30 < importes  ||
                            (importance < importes + 0.1 && pixelsArea > selectedArea);

            if (betterThanCurrent && width <= 1920) {
                // Skip sizes that misbehave on these device models
                if (android.os.Build.MODEL.equals("XT890") && width == 1024) {
                    continue;
                }

                if (android.os.Build.MODEL.equals("HTC Desire") && width == 1280) {
                    continue;
                }

                if (android.os.Build.MODEL.equals("M100") && height == 1088) {
                    continue;
                }

                selectedIndex = i;
                selectedArea = pixelsArea;
                importes = importance;
            }
        }

        // Index 0 when no candidate qualified.
        return selectedIndex < 0 ? 0 : selectedIndex;
    }

}
