/*
 * Holds one string. copy returns a separate Snapshot with the same string, so a later setValue on
 * either leaves the other unchanged.
 */
package app.movies;

import java.io.Serializable;

public final class Snapshot implements Serializable {

  private String value;

  public final Snapshot copy() {
    Snapshot res = new Snapshot();
    res.value = value;
    return res;
  }

  public final String getValue() {
    return value;
  }

  public final void setValue(String value) {
    this.value = value;
  }
}
