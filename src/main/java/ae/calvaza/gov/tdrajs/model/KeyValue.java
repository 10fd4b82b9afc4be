/*
 * A plain pair of key and display value with getters and setters and no checks; either one may be
 * null.
 */
package ae.calvaza.gov.tdrajs.model;

/**
 * A key and its display value, such as a tag id and the tag's name.
 */
public class KeyValue {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
