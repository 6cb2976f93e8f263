package app.movies;

public class SearchFilter2 extends MediaSource {

  private String title;
  private String subtitle;
  private String posterPath;
  private boolean bridge;
  /**
   * New instances default to "Full"; every other field starts null or false until set.
   */
  private String detailLevel = "Full";


  public String getTitle() {
    return title;
  }

  public String getPosterPath() {
    return posterPath;
  }

  public String getDetailLevel() {
    return detailLevel;
  }

  public String getSubtitle() {
    return subtitle;
  }

  /**
   * Reads the flag written by setBridge.
   */
  public boolean isBridge() {
    return bridge;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setPosterPath(String posterPath) {
    this.posterPath = posterPath;
  }

  public void setDetailLevel(String detailLevel) {
    this.detailLevel = detailLevel;
  }

  public void setBridge(boolean bridge) {
    this.bridge = bridge;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  /**
   * An XBMC player keeps its "host:port" in title and its user name and password in subtitle and
   * posterPath (the order ServerTracker stores them in).
   */
  public String getUrl() {
    return title;
  }

  public void setUrl(String url) {
    this.title = url;
  }

  public String getUsername() {
    return subtitle;
  }

  public void setUsername(String username) {
    this.subtitle = username;
  }

  public String getPassword() {
    return posterPath;
  }

  public void setPassword(String password) {
    this.posterPath = password;
  }
}
