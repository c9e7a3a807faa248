/*
 * Stand-in for the external security registry: it only installs a java.security.Provider in the
 * JVM (no native code, no network).
 */
package external.support.setup.registry;

import java.security.Provider;
import java.security.Security;

public class Registry {

    /**
     * Adds the provider; a provider of the same name already installed is kept.
     */
    public static void register(Provider provider) {
        Security.addProvider(provider);
    }
}
