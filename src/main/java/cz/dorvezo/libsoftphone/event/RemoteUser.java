package cz.dorvezo.libsoftphone.event;

/**
 * The other side of a call.
 */
public class RemoteUser {
    private final String originalTransportUri;

    public RemoteUser(String originalTransportUri) {
        this.originalTransportUri = originalTransportUri;
    }

    /** @return the URI the user was made with, such as "sip:100@host" */
    public String getOriginalTransportUri() {
        return originalTransportUri;
    }
}
