/*
 * Dialog button listener that, when clicked, moves the user from the barcode-sticker question on
 * to MissingTitleFragment's scanned-covers prompt.
 */
package app.pelberex;

import android.content.DialogInterface;

class BarcodeStickerYesListener implements DialogInterface.OnClickListener {
    final MissingTitleFragment fragment;

    BarcodeStickerYesListener(MissingTitleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.fragment.showScanCoversPrompt();
    }
}
