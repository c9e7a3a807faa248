/*
 * Narrows SASL negotiation to a single mechanism for DEVICE and XOAUTH2 logins.
 * setAvailableSASLMethods remembers the list the server announced. authenticateWith installs a
 * one-element list through the superclass, authenticates, then puts the remembered list back even
 * when the attempt throws. register adds the two mechanism classes to the shared registry on first
 * use. Every authenticate call runs init before delegating.
 */
package org.jivesoftware.smack;

import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.sasl.SASLDeviceMechanism;
import org.jivesoftware.smack.sasl.SASLXOAuth2Mechanism;

/**
 * SASL authentication with the two logins that do not use a password mechanism: DEVICE (a device
 * account and its generated password) and XOAUTH2 (an OAuth 2.0 token). Each attempt offers only
 * its own mechanism; the password logins keep the server's list.
 */
public class EvrorenSASLAuthentication extends SASLAuthentication {

    /**
     * Shared by all instances and read and written only inside the synchronized register, so the
     * shared registry receives each mechanism once per process.
     */
    private static boolean registered = false;

    /**
     * Empty until the stream features arrive, so a narrowed login made before that restores an
     * empty list.
     */
    private Collection<String> serverMechanisms = Collections.emptyList();

    EvrorenSASLAuthentication(Connection connection) {
        super(connection);
    }

    @Override
    void setAvailableSASLMethods(Collection<String> mechanisms) {
        // Reached from the mechanisms element of the stream features; the copy kept here is what
        // authenticateWith restores after a narrowed attempt.
        serverMechanisms = mechanisms;
        super.setAvailableSASLMethods(mechanisms);
    }

    /**
     * Each attempt, the password login's included, starts from a clean SASL state: the failure of
     * an earlier attempt on this connection is not kept.
     */
    @Override
    public String authenticate(String username, String password, String resource) throws XMPPException {
        init();
        return super.authenticate(username, password, resource);
    }

    /**
     * Authenticate with an OAuth 2.0 token, then bind the resource.
     *
     * @return the full JID given by the server.
     */
    public String oAuth2Authenticate(String username, String token, String resource) throws XMPPException {
        return authenticateWith("XOAUTH2", username, token, resource);
    }

    /**
     * Authenticate a device account, then bind the resource.
     *
     * @return the full JID given by the server.
     */
    public String deviceAuthenticate(String username, String token, String resource) throws XMPPException {
        return authenticateWith("DEVICE", username, token, resource);
    }

    private String authenticateWith(String mechanism, String username, String password, String resource) throws XMPPException {
        register();

        // The superclass setter is called directly, bypassing the override, so serverMechanisms
        // keeps the server's list; through the override, the finally block would restore the
        // one-element list instead.
        super.setAvailableSASLMethods(Collections.singletonList(mechanism));
        try {
            // Goes through this class's authenticate, so init clears any earlier SASL state before
            // the narrowed attempt.
            return authenticate(username, password, resource);
        } finally {
            super.setAvailableSASLMethods(serverMechanisms);
        }
    }

    /**
     * The two mechanisms are registered once, after the password mechanisms, so that a password
     * login never picks them.
     */
    private static synchronized void register() {
        if (registered) {
            return;
        }
        registerSASLMechanism("DEVICE", SASLDeviceMechanism.class);
        // The index passed is the registry's size just after adding, the same pattern used for
        // XOAUTH2 below.
        supportSASLMechanism("DEVICE", getRegisterSASLMechanisms().size());
        registerSASLMechanism("XOAUTH2", SASLXOAuth2Mechanism.class);
        supportSASLMechanism("XOAUTH2", getRegisterSASLMechanisms().size());
        registered = true;
    }
}
