/*
 * Only getName is overridden, returning XOAUTH2, so every other step of the exchange is inherited
 * from SASLMechanism.
 */
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.SASLAuthentication;

/**
 * Implementation of the XOAUTH2 SASL mechanism.
 */
public class SASLXOAuth2Mechanism extends SASLMechanism {

    public SASLXOAuth2Mechanism(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    protected String getName() {
        return "XOAUTH2";
    }
}
