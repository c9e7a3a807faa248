/*
 * Builds twincode IQ packets for the outbound service, stamping a fixed version and service name
 * on each new instance.
 */
package org.evroren.device.android.evroren.storage.outbound;

import org.evroren.device.android.evroren.twincode.TwincodeIq;

public class TwincodeOutboundIQ extends TwincodeIq {

	/**
	 * Tags every new instance with version 1.6.0 and service outbound.
	 */
	public TwincodeOutboundIQ() {

		super();

		this.setVersion("1.6.0");
		this.setService("outbound");
	}
}
