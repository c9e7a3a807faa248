/*
 * Registers one Smack IQ provider for the "repository" element in its namespace, and turns each
 * matching IQ into a RepositoryIq that reads its own content from the parser.
 */
package org.evroren.device.android.evroren.repository;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class RepositoryIqProvider implements IQProvider {

    private static Object lock = new Object();
    
    private static RepositoryIqProvider instance; 
    public static void register() {
        synchronized(lock) {
            // Checked under the lock so repeated or concurrent calls add the provider only once.
            if (instance == null) {
                instance = new RepositoryIqProvider();
                org.jivesoftware.smack.provider.ProviderManager.getInstance().addIQProvider("repository", "urn:xmpp:evroren:repository:1", instance);
            }
        }
    }
    
    @Override
    public IQ parseIQ(XmlPullParser parser) {
        RepositoryIq iq = new RepositoryIq();
        
        iq.parse(parser);
        
        return iq;
    }

}
