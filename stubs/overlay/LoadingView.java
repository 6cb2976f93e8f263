/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * Shown in place of the overlay while the engine loads or reports a problem: the text of either.
 */
package overlay;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import recognition.StatusMessage;

public class LoadingView extends TextView {
    public LoadingView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void showStatus(String status) {
        setText(status);
    }

    public void showMessage(StatusMessage message) {
        setText(message.getMessage());
    }
}
