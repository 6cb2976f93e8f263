/*
 * Describes a raw frame to the native recognition engine: size, pixel layout, total memory size,
 * and byte offsets and row strides for first and second planes. The constructor allocates the
 * native description, each setter writes straight through to it, and release frees it when
 * NativeObject.dispose runs. An instance is passed with the frame bytes to
 * RecognitionContext.processFrame.
 */
package app.recognition;

import com.scandit.recognition.Native;

public class ImageDescription extends NativeObject {
  /**
   * Layout codes are read from the native library at class load, so compare against these
   * constants, not literal numbers.
   */
  public static final int LAYOUT_UNKNOWN = Native.SC_IMAGE_LAYOUT_UNKNOWN_get();

  public static final int LAYOUT_GRAY_8U = Native.SC_IMAGE_LAYOUT_GRAY_8U_get();

  public static final int LAYOUT_RGB_8U = Native.SC_IMAGE_LAYOUT_RGB_8U_get();

  public static final int LAYOUT_RGBA_8U = Native.SC_IMAGE_LAYOUT_RGBA_8U_get();

  public static final int LAYOUT_ARGB_8U = Native.SC_IMAGE_LAYOUT_ARGB_8U_get();

  public static final int LAYOUT_YPCBCR_8U = Native.SC_IMAGE_LAYOUT_YPCBCR_8U_get();

  public static final int LAYOUT_YPCRCB_8U = Native.SC_IMAGE_LAYOUT_YPCRCB_8U_get();

  public static final int LAYOUT_YUYV_8U = Native.SC_IMAGE_LAYOUT_YUYV_8U_get();

  public ImageDescription() {
    super(Native.sc_image_description_new());
  }

  @Override
  protected void release(long handle) {
    Native.sc_image_description_release(handle);
  }

  public int getHeight() {
    return (int)Native.sc_image_description_get_height(this.handle);
  }

  public int getWidth() {
    return (int)Native.sc_image_description_get_width(this.handle);
  }

  /**
   * Byte position where the first plane begins inside the frame data.
   */
  public void setFirstPlaneOffset(int firstPlaneOffset) {
    Native.sc_image_description_set_first_plane_offset(this.handle, firstPlaneOffset);
  }

  /**
   * Bytes per row of the first plane, which may exceed width times pixel size when rows are
   * padded.
   */
  public void setFirstPlaneRowBytes(int firstPlaneRowBytes) {
    Native.sc_image_description_set_first_plane_row_bytes(this.handle, firstPlaneRowBytes);
  }

  public void setHeight(int height) {
    Native.sc_image_description_set_height(this.handle, height);
  }

  public void setLayout(int layout) {
    Native.sc_image_description_set_layout(this.handle, layout);
  }

  public void setMemorySize(int memorySize) {
    Native.sc_image_description_set_memory_size(this.handle, memorySize);
  }

  public void setSecondPlaneRowBytes(int secondPlaneRowBytes) {
    Native.sc_image_description_set_second_plane_row_bytes(this.handle, secondPlaneRowBytes);
  }

  public void setSecondPlaneOffset(int secondPlaneOffset) {
    Native.sc_image_description_set_second_plane_offset(this.handle, secondPlaneOffset);
  }

  public void setWidth(int width) {
    Native.sc_image_description_set_width(this.handle, width);
  }
}
