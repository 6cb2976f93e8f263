/*
 * Base for strategies that pick one of several candidate sizes for the current screen; getBestSize
 * reads the screen size and leaves the choice to a subclass's selectIndex.
 */
package app.picker2;

import android.content.Context;

import display.DensityUtils;

import java.util.List;

public abstract class SizePicker {

    public static final Size EMPTY = new Size(0, 0);

    public Size getBestSize(Context context, List<Size> sizes) {
        // A null or empty list yields a new 0x0 size, never null.
        Size size = new Size(EMPTY.width, EMPTY.height);

        if (sizes != null && !sizes.isEmpty()) {
            int screenWidth = DensityUtils.getScreenSize(context).x;
            int screenHeight = DensityUtils.getScreenSize(context).y;

            int pickedSize = selectIndex(sizes, screenWidth, screenHeight);
            // A negative index leaves the 0x0 result.
            if (pickedSize >= 0) {
                size = sizes.get(pickedSize);
            }
        }

        return size;
    }

    public abstract int selectIndex(List<Size> sizes, int screenWidth, int screenHeight);

    /**
     * Immutable width and height pair.
     */
    public static final class Size {
        public final int width;
        public final int height;

        public Size(int newWidth, int newHeight) {
            width = newWidth;
            height = newHeight;
        }

    }

}
