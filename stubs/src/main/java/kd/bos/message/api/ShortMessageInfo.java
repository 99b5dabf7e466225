// Stand-in for the host platform's ShortMessageInfo (a text message to phones), with only the members that this project calls.
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {

    private List<String> phone;
    private String message;
    private String countryCode;

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return "+" + countryCode + " " + phone + ": " + message;
    }
}
