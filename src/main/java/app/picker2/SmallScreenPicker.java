/*
 * Uses the same ratio-and-area scoring as MaxAreaFitPicker but caps sizes at 1280x720, has no 1920
 * preference, and on one device model takes the first 640x480 size at once.
 */
package app.picker2;

import java.util.List;

public class SmallScreenPicker extends SizePicker {

    @Override
    public int selectIndex(List<Size> sizes, int screenWidth, int screenHeight) {
        float screenRatio = screenWidth > screenHeight ? ((float) screenWidth)
                / ((float) screenHeight) : ((float) screenHeight) / ((float) screenWidth);

        int length = sizes.size();

        int selectedIndex = -1;
        int selectedArea = 0;
        float importes = 1f;

        for (int i = 0; i < length; i++) {
            int width = Math.max(sizes.get(i).width, sizes.get(i).height);
            int height = Math.min(sizes.get(i).width, sizes.get(i).height);

            // This shortcut runs before any scoring, so the first 640x480 entry wins even if an
            // earlier size was already selected.
            if (android.os.Build.MODEL.equals("S1000") && width == 640 && height == 480) {
                return i;
            }

            float importance = Math.abs(screenRatio - ((float) width / (float) height));

            int pixelsArea = sizes.get(i).width * sizes.get(i).height;
            boolean betterThanCurrent =
                    importance + 0.30 < importes  ||
                            (importance < importes + 0.1 && pixelsArea > selectedArea);

            // For a 1280x800 screen (ratio 1.6): 1920x1080 is over the cap. 1280x720 scores 0.178
            // and wins. 800x480 scores 0.067, but 0.367 is not below 0.178 and its 384000 pixels
            // do not exceed 921600, so index 1 stays.
            if (betterThanCurrent && width <= 1280 && height <= 720) {
                // Skip sizes that misbehave on these device models
                if (android.os.Build.MODEL.equals("XT890") && width == 1024) {
                    continue;
                }

                if (android.os.Build.MODEL.equals("HTC Desire") && width == 1280) {
                    continue;
                }

                selectedIndex = i;
                selectedArea = pixelsArea;
                importes = importance;
            }
        }

        return selectedIndex < 0 ? 0 : selectedIndex;
    }

}
