package org.evroren.device.android.evroren.storage.outbound;

import org.evroren.device.android.evroren.twincode.TwincodeIq;

public class TwincodeOutbound extends TwincodeIq {

	/**
	 * Tags every new instance with version 1.6.0 and kind outbound.
	 */
	public TwincodeOutbound() {

		super();

		this.setVersion("1.6.0");
		this.setKind("outbound");
	}
}
