/*
 * Stand-in for the external security provider: it supplies only the SASL clients of the DEVICE
 * and XOAUTH2 mechanisms, in plain Java (no native code, no network).
 */
package external.support.core.impl;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

public class DefaultProvider extends Provider {

    public DefaultProvider() {
        super("EvrorenDefaultProvider", "1.0", "SASL clients DEVICE and XOAUTH2 (stand-in)");

        put("SaslClientFactory.DEVICE", ClientFactory.class.getName());
        put("SaslClientFactory.XOAUTH2", ClientFactory.class.getName());
    }

    /**
     * Creates the DEVICE and XOAUTH2 clients.
     */
    public static class ClientFactory implements SaslClientFactory {

        public ClientFactory() {
        }

        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
                                           String serverName, Map<String, ?> props, CallbackHandler cbh) {
            for (String mechanism : mechanisms) {
                if ("DEVICE".equals(mechanism) || "XOAUTH2".equals(mechanism)) {
                    return new Client(mechanism, cbh);
                }
            }
            return null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] { "DEVICE", "XOAUTH2" };
        }
    }

    /**
     * Sends the user name and the password (or token) in the initial response, then answers any
     * challenge with an empty response:
     * DEVICE "\0user\0password", XOAUTH2 "user=user\1auth=Bearer token\1\1".
     */
    private static class Client implements SaslClient {

        private final String mechanism;
        private final CallbackHandler cbh;
        private boolean completed = false;

        Client(String mechanism, CallbackHandler cbh) {
            this.mechanism = mechanism;
            this.cbh = cbh;
        }

        @Override
        public String getMechanismName() {
            return mechanism;
        }

        @Override
        public boolean hasInitialResponse() {
            return true;
        }

        @Override
        public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
            if (completed) {
                return new byte[0];
            }
            completed = true;

            NameCallback nameCallback = new NameCallback("name: ");
            PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
            try {
                cbh.handle(new Callback[] { nameCallback, passwordCallback });
            } catch (Exception exception) {
                throw new SaslException("Cannot get the credentials", exception);
            }
            String user = nameCallback.getName();
            char[] password = passwordCallback.getPassword();
            String secret = password == null ? "" : new String(password);
            passwordCallback.clearPassword();

            String response;
            if ("DEVICE".equals(mechanism)) {
                response = "\0" + user + "\0" + secret;
            } else {
                response = "user=" + user + "\u0001auth=Bearer " + secret + "\u0001\u0001";
            }
            return response.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean isComplete() {
            return completed;
        }

        @Override
        public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
            throw new IllegalStateException(mechanism + " has no security layer");
        }

        @Override
        public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
            throw new IllegalStateException(mechanism + " has no security layer");
        }

        @Override
        public Object getNegotiatedProperty(String propName) {
            return null;
        }

        @Override
        public void dispose() {
        }
    }
}
