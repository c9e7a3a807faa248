/*
 * Builds twincode IQ packets for the inbound service by stamping a fixed version and service name
 * in the constructor.
 */
package org.evroren.device.android.evroren.storage.inbound;

import org.evroren.device.android.evroren.twincode.TwincodeIq;

public class TwincodeInboundIq extends TwincodeIq {

    /**
     * Every packet built here carries version 1.5.0 and service "inbound".
     */
    public TwincodeInboundIq() {
        super();
        setVersion("1.5.0");
        setService("inbound");
    }
}
