/*
 * Only getName is overridden, returning DEVICE, so every other step of the exchange is inherited
 * from SASLMechanism.
 */
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.SASLAuthentication;

/**
 * Implementation of the DEVICE SASL mechanism.
 */
public class SASLDeviceMechanism extends SASLMechanism {

    public SASLDeviceMechanism(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    protected String getName() {
        return "DEVICE";
    }
}
