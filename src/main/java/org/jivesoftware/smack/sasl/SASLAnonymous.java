/*
 * Implements SASL ANONYMOUS. Both authenticate overloads discard the username, host and
 * credentials and send an auth element naming the mechanism with no content.
 */
package org.jivesoftware.smack.sasl;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SASLAuthentication;

public class SASLAnonymous extends SASLMechanism {

    public SASLAnonymous(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    protected String getName() {
        return "ANONYMOUS";
    }

    public void authenticate(String username, String host, CallbackHandler cbh) {
        authenticate();
    }

    public void authenticate(String username, String host, String password) {
        authenticate();
    }

    protected void authenticate() {
        // Send the authentication to the server
        getSASLAuthentication().send(new AuthMechanism(getName(), null));
    }

    /**
     * Every challenge gets an empty Response, since this mechanism has no credentials to offer.
     */
    public void challengeReceived(String challenge) {
        getSASLAuthentication().send(new Response());
    }
}
