/*
 * A callback that receives a scan request, its image and the results map.
 */
package app.picker;

import scan.ScanImage;
import scan.ScanRequest;

public interface ResultCallback {

    void onResult(ScanRequest request, ScanImage image, MapData results);
}
