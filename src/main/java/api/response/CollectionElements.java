package api.response;

/**
 * Reply of GetElementsInCollectionSimpleV2: the whole XML text of the user's collection and the
 * collection's SynchronizedDate stamp.
 */
public class CollectionElements {
    private String xml;
    private String synchronizedDate;

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getSynchronizedDate() {
        return synchronizedDate;
    }

    public void setSynchronizedDate(String synchronizedDate) {
        this.synchronizedDate = synchronizedDate;
    }
}
