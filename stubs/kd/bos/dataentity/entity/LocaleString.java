/*
 * Stand-in for the platform's LocaleString: a text field read in the current locale. The stand-in
 * keeps one text for every locale.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
