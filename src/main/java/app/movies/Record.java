package app.movies;

/**
 * Every field starts null or zero until set, and the setters store values unchecked.
 */
public class Record extends MediaSource {

  private String name2;
  private int count;
  private String label;
  private String description;

  public String getName2() {
    return name2;
  }

  public String getLabel() {
    return label;
  }

  public int getCount() {
    return count;
  }

  public String getDescription() {
    return description;
  }

  public void setName2(String name2) {
    this.name2 = name2;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
