/*
 * Stand-in for an internal of the Scandit barcode SDK (not served by any registry), as the SDK copy
 * vendored in app/picker, app/overlay and app/recognition names it. The camera and the recognition
 * engine are a device this project cannot have: only the members that copy calls, plainly.
 * A frame's result as the overlays read it: the tracked items by id and the ids resolved to codes.
 */
package app.picker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import barcode.ScanResult;

public class MapData extends ScanResult {
    private final Map<Long, Object> items;
    private final Set<Long> resolvedItems;

    public MapData(Map<Long, Object> items, Set<Long> resolvedItems) {
        this.items = new HashMap<Long, Object>(items);
        this.resolvedItems = new HashSet<Long>(resolvedItems);
    }

    public Map<Long, Object> getItems() {
        return items;
    }

    public Set<Long> getResolvedItems() {
        return resolvedItems;
    }
}
