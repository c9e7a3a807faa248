package org.evroren.device.android.evroren.management;

import org.evroren.device.android.evroren.DirectoryBase;

public class ManagementIq extends DirectoryBase {
	
	/**
	 * IQ for the "management" element in the evroren management namespace, protocol version
	 * 1.4.0.
	 */
	public ManagementIq() {
		
		super("management", "urn:xmpp:evroren:management:1");
		
		setVersion("1.4.0");
	}
}
