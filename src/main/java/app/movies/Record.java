/*
 * Carries a host, port, label and description as plain fields on top of what MediaSource holds.
 * The port stays 0 and the strings stay null until their setters run, and no setter checks its
 * value.
 */
package app.movies;

public class Record extends MediaSource {

  private String host;
  private int port;
  private String label;
  private String description;

  public String getHost() {
    return host;
  }

  public String getLabel() {
    return label;
  }

  public int getPort() {
    return port;
  }

  public String getDescription() {
    return description;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
