/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * The camera preview: a plain view; resume reports it created at its current size to its callback.
 */
package camera;

import android.content.Context;
import android.view.View;

public class CameraPreview {
    public interface Callback {
        void onPreviewChanged(CameraPreview camera, int width, int height);

        void onPreviewCreated(CameraPreview camera, int width, int height);

        void onPreviewDestroyed(CameraPreview camera);
    }

    private final View view;
    private final Callback callback;

    public CameraPreview(Context context, Callback callback) {
        this.view = new View(context);
        this.callback = callback;
    }

    public View getView() {
        return view;
    }

    public void resume() {
        callback.onPreviewCreated(this, view.getWidth(), view.getHeight());
    }
}
