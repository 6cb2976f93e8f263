/*
 * Unchecked exception carrying a native recognition status code with its message.
 */
package app.recognition;

public class StatusException extends RuntimeException {
  private final int status;

  public StatusException(int status, String message) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return this.status;
  }
}
