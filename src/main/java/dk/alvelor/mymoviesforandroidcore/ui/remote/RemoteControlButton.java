package dk.alvelor.mymoviesforandroidcore.ui.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A key of the remote layouts: its tag is the command (key name or infrared code) it sends. The
 * remote screen enables the keys by tag and sends the tag while the key is held.
 */
public class RemoteControlButton extends TextView {

    public RemoteControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
