/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.message.api;

/** The channels a message can be sent through; MC is the platform's message centre. */
public enum MessageChannels {
    MC("mc"), EMAIL("email"), SMS("sms");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
