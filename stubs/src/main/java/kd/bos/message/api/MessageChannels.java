package kd.bos.message.api;

/** Stand-in for the host platform's message channels. */
public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
