/*
 * Defines the twincode factory IQ by fixing its element name, namespace, version and service in
 * the constructor on top of DirectoryBase.
 */
package org.evroren.device.android.evroren.storage.factory;

import org.evroren.device.android.evroren.DirectoryBase;

/**
 * Twincode factory IQ packet.
 */
public class TwincodeFactoryIq extends DirectoryBase {

    public TwincodeFactoryIq() {
        
        // Element name and namespace that identify this IQ on the wire.
        super("twincode", "urn:xmpp:evroren:twincode:1");
        
        // <twincode version='X.Y.Z'>
        setVersion("1.5.0");
        
        // <twincode service='factory'>
        setService("factory");
    }
}
