package cz.dorvezo.libsoftphone.telecom;

import android.telecom.PhoneAccountHandle;

/**
 * A Telecom conference of the calls on one transport.
 */
public class Conference extends android.telecom.Conference {
    private final String transportId;

    public Conference(PhoneAccountHandle phoneAccount, String transportId) {
        super(phoneAccount);
        this.transportId = transportId;
    }

    public String getTransportId() {
        return transportId;
    }
}
