/*
 * Chooses the candidate with the most pixels (width times height) and ignores the screen
 * dimensions.
 */
package app.picker2;

import java.util.List;

public class LargestAreaPicker extends SizePicker {

    @Override
    public int selectIndex(List<Size> sizes, int screenWidth, int screenHeight) {
        int length = sizes.size();

        int selectedIndex = -1;
        int selectedArea = 0;

        for (int i = 0; i < length; i++) {
            int pixelsArea = sizes.get(i).width * sizes.get(i).height;

            // Strict greater-than keeps the earliest of equal areas. For example, 640x480,
            // 1280x720 and 1024x768 give index 1 (921600 pixels).
            if (pixelsArea > selectedArea) {
                selectedIndex = i;
                selectedArea = pixelsArea;
            }
        }

        // If no size has a positive area, index 0 is returned.
        return selectedIndex < 0 ? 0 : selectedIndex;
    }

}
