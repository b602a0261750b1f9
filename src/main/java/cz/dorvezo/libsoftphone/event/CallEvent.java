package cz.dorvezo.libsoftphone.event;

/**
 * A call: the transport it runs on, and whether it has ended.
 */
public class CallEvent {
    private String transportId;
    private boolean terminal;

    public CallEvent(String transportId) {
        this.transportId = transportId;
    }

    public String getTransportId() {
        return transportId;
    }

    public void setTransportId(String transportId) {
        this.transportId = transportId;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public void end() {
        terminal = true;
    }
}
