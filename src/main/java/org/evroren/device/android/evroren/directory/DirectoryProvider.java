package org.evroren.device.android.evroren.directory;

import org.jivesoftware.smack.c.a_2;
import org.jivesoftware.smack.c.c;
import org.jivesoftware.smack.packet.d;
import org.xmlpull.v1.XmlPullParser;

public class DirectoryProvider implements a_2 {

    private static Object lock = new Object();
    private static DirectoryProvider instance;
    /**
     * Repeated or concurrent calls create and register only one provider, because the check and
     * the assignment both run under lock.
     */
    public static void register() {

        synchronized (lock) {
            if (instance == null) {
                instance = new DirectoryProvider();

                c.a().a("directory", "urn:xmpp:evroren:directory:1",
                        instance);
            }
        }
    }

    public DirectoryProvider() {

    }

    @Override
    public d a(XmlPullParser parser) {

        // Every parse builds a new DirectoryRequest from the parser.
        DirectoryRequest directoryRequest = new DirectoryRequest();
        directoryRequest.parse(parser);

        return directoryRequest;
    }
}
