/* Stand-in for the host platform: MessageChannels. */
package kd.bos.message.api;

public enum MessageChannels {
    MC("messagecenter");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
