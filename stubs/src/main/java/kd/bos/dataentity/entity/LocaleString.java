// Stand-in for the host platform's LocaleString (one language here), with only the members that this project calls.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
