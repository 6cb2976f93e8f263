/*
 * Keeps a map of keyed overlay items, each tagged with a layer, and draws their overlays layer by
 * layer while enabled. Scan results arrive through onResult, which copies the item map and
 * resolved set and passes them to refresh. refresh posts its work to the main thread, where stored
 * entries whose keys are absent from the new result are dropped. Disabling the overlay empties the
 * map.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import scan.ScanImage;
import scan.ScanRequest;
import app.picker.MapData;
import app.picker.ResultCallback;
import app.recognition.EmptyNativeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ItemOverlay extends BaseOverlay implements ResultCallback {

    private final boolean interactive;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Values are OverlayItem instances; refresh reads the keys as Long.
     */
    protected final Map items;
    /**
     * Keys 0 to 2 are the same numbers draw passes as layers; addColors and subclasses may replace
     * these entries.
     */
    protected final Map colors;


    public ItemOverlay(Context context, View view, boolean interactive) {
        super(context);

        this.interactive = interactive;

        this.items = new HashMap();
        colors = new HashMap<>();

        colors.put(0, 0xbf39ff90);
        colors.put(1, 0xbf39ff90);
        colors.put(2, 0xbfc5c0c0);
    }

    @Override
    public void onResult(final ScanRequest request, final ScanImage state, final MapData data) {
        // Copies are taken so later changes to the MapData contents cannot reach the posted
        // runnable.
        HashMap items = new HashMap(data.getItems());
        HashSet resolvedItems = new HashSet(data.getResolvedItems());
        refresh(items, resolvedItems);
    }

    @Override
    protected void draw(Canvas canvas) {
        if(!this.isEnabled()) return;

        // Layers are painted in the order 0, 2, 1, so layer 1 ends up on top of the others.
        this.drawLayer(canvas, 0);
        this.drawLayer(canvas, 2);
        this.drawLayer(canvas, 1);
    }
    @Override
    public synchronized void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(!enabled) {
            this.items.clear();
        }
    }

    protected void drawLayer(Canvas canvas, int layer) {
        // Every item is visited once per layer pass, and each item's overlay still applies its own
        // visible flag in render.
        for (Object key : this.items.keySet()) {
            OverlayItem item = (ItemOverlay.OverlayItem) this.items.get(key);
            if (item.layer == layer) {
                item.getOverlay().render(canvas);
            }
        }
    }

    protected int resolveItem(EmptyNativeObject item, Set resolvedItems) {
        throw null;
    }

    public void addColors(Map colors) {
        this.colors.putAll(colors);
    }

    public synchronized void refresh(final Map items, final Set resolvedItems) {
        if (!isEnabled()) {
            return;
        }

        // Posting to the main looper keeps changes to the item map on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HashSet copied = new HashSet(items.keySet());

                // Iterating a copy of the keys lets entries be removed without a
                // ConcurrentModificationException.
                for (Object key : new ArrayList(ItemOverlay.this.items.keySet())) {
                    if (!copied.contains(key)) {
                        ItemOverlay.this.items.remove(key);
                    }
                }

                Iterator iterator = copied.iterator();

                if (iterator.hasNext()) {
                    Long key = (Long)iterator.next();
                    items.get(key);

                    if (ItemOverlay.this.items.containsKey(key)) {
                        OverlayItem item = (ItemOverlay.OverlayItem) ItemOverlay.this.items.get(key);
                        resolveItem(null, resolvedItems);
                        throw null;
                    }
                    throw null;
                }
            }
        });
    }

    /**
     * layer is private and defaults to 0, so an item falls in the first pass unless it is set
     * elsewhere.
     */
    protected abstract class OverlayItem {
        private int layer;

        public abstract QuadBaseOverlay getOverlay();
    }
}
