/*
 * Registers one ManagementProvider with Smack for the "management" element in the evroren
 * management namespace, and turns each such element into a parsed ManagementIq.
 */
package org.evroren.device.android.evroren.management;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses management IQs; a single instance is registered with
 * Smack's ProviderManager.
 */
public class ManagementProvider implements IQProvider {
	
	public static void register() {
		
		synchronized(lock) {
			
			// Checked under lock, so repeated or concurrent calls register only once.
			if (instance == null) {
				instance = new ManagementProvider();
				ProviderManager.getInstance().addIQProvider("management", "urn:xmpp:evroren:management:1", instance);
			}
		}
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) {

		final ManagementIq iq = new ManagementIq();
	    
		iq.parse(parser);
	    
	    return iq;
	}

	static ManagementProvider instance;
	static Object lock = new Object();
}
