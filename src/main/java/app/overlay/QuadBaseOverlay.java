/*
 * Builds quad overlays without a Context, passing null up the chain.
 */
package app.overlay;

public abstract class QuadBaseOverlay extends QuadOverlay {
    protected QuadBaseOverlay(){
        super(null);
    }
}
