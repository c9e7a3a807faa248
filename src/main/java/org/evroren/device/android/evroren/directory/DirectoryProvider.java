/*
 * Lets Smack turn incoming directory IQ stanzas (namespace urn:xmpp:evroren:directory:1) into
 * DirectoryRequest objects: register() adds one shared provider to ProviderManager, and parseIQ
 * then lets a fresh request read the XML.
 */
package org.evroren.device.android.evroren.directory;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class DirectoryProvider implements IQProvider {

    private static Object lock = new Object();
    private static DirectoryProvider instance;
    public static void register() {

        // The null check and the registration happen under one lock, so concurrent first calls
        // register the provider only once.
        synchronized (lock) {
            if (instance == null) {
                instance = new DirectoryProvider();

                ProviderManager.getInstance().addIQProvider("directory", "urn:xmpp:evroren:directory:1",
                        instance);
            }
        }
    }

    public DirectoryProvider() {

    }

    @Override
    public IQ parseIQ(XmlPullParser parser) {

        DirectoryRequest directoryRequest = new DirectoryRequest();
        directoryRequest.parse(parser);

        return directoryRequest;
    }
}
