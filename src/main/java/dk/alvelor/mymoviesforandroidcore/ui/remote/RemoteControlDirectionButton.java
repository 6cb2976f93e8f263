package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The highlight of one side of the remote's direction pad, shown while that side is pressed.
 */
public class RemoteControlDirectionButton extends ImageView {

    /** The side of the pad a touch falls in. */
    public enum Direction {
        UNDEFINED, UP, RIGHT, DOWN, LEFT
    }

    public RemoteControlDirectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
