/*
 * Same keyed, layered overlay as ItemOverlay, with its own colors for layers 0 to 2 in place of
 * the ones the parent constructor put. Its refresh mirrors the parent's: while enabled, it posts
 * to its own main-looper handler, copies the new result's keys and drops stored items whose keys
 * no longer appear.
 */
package app.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MarkerOverlay extends ItemOverlay {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MarkerOverlay(Context context, View view, boolean interactive) {
        super(context, view, interactive);

        // Runs after the parent constructor, so these puts overwrite its entries for the same
        // keys.
        this.colors.put(0, 0xbfffff00); // color / opacity
        this.colors.put(1, 0xbfff0000);
        this.colors.put(2, 0xbf0000ff);
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(!enabled) {
            this.items.clear();
        }
    }

    @Override
    public synchronized void refresh(final Map items, final Set resolvedItems) {
        // While disabled, results are ignored, and the map stays empty because disabling cleared
        // it.
        if (!this.isEnabled()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                HashSet updatedItems = new HashSet(items.keySet());

                // A copy of the key set is iterated so removals do not disturb the loop.
                for (Object key : new ArrayList(MarkerOverlay.this.items.keySet())) {
                    if (!updatedItems.contains(key)) {
                        MarkerOverlay.this.items.remove(key);
                    }
                }

                Iterator iterator = updatedItems.iterator();
                if (iterator.hasNext()) {
                    Long key = (Long)iterator.next();
                    items.get(key);

                    if (MarkerOverlay.this.items.containsKey(key)) {
                        ItemOverlay.OverlayItem item = (ItemOverlay.OverlayItem) MarkerOverlay.this.items.get(key);
                        MarkerOverlay.this.resolveItem(null, resolvedItems);
                        throw null;
                    }
                    throw null;
                }
            }
        });
    }
}
