package org.evroren.device.android.evroren.storage.factory;

import org.evroren.device.android.evroren.DirectoryBase;

/**
 * '''Twincode''' factory IQ packet.
 */
public class TwincodeFactoryIq extends DirectoryBase {

    public TwincodeFactoryIq() {
        
        // Element name and namespace that identify this IQ on the wire.
        super("twincode", "urn:xmpp:evroren:twincode:1");
        
        // <iq version='X.Y.Z'>
        setVersion("1.5.0");
        
        // <iq service='factory'>
        setService("factory");
    }
}
