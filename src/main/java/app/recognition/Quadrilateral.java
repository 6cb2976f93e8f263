/*
 * Four corner points; the handle constructor copies each corner's x and y from the native structs
 * into Java Points, so the object keeps no native reference. The no-argument constructor leaves
 * all corners at 0,0.
 */
package app.recognition;

import android.graphics.Point;

import com.scandit.recognition.Native;

public class Quadrilateral {
  public Point topLeft = new Point();
  public Point topRight = new Point();
  public Point bottomLeft = new Point();
  public Point bottomRight = new Point();

  public Quadrilateral() {
  }

  private void copyPoint(long handle, Point dst) {
    dst.x = Native.ScPoint_x_get(handle);
    dst.y = Native.ScPoint_y_get(handle);
  }

  /**
   * The handle is only read here, never stored or released.
   */
  protected Quadrilateral(long handle) {
    copyPoint(Native.ScQuadrilateral_top_left_get(handle), this.topLeft);
    copyPoint(Native.ScQuadrilateral_top_right_get(handle), this.topRight);
    copyPoint(Native.ScQuadrilateral_bottom_left_get(handle), this.bottomLeft);
    copyPoint(Native.ScQuadrilateral_bottom_right_get(handle), this.bottomRight);
  }
}
