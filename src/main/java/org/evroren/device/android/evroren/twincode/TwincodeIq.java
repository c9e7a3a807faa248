/*
 * Builds a DirectoryBase packet with element "twincode" in namespace
 * "urn:xmpp:evroren:twincode:1".
 */
package org.evroren.device.android.evroren.twincode;

import org.evroren.device.android.evroren.DirectoryBase;

/**
 * Twincode IQ definition.
 *
 */
public class TwincodeIq extends DirectoryBase {

    public TwincodeIq() {
        super("twincode", "urn:xmpp:evroren:twincode:1");
    }
}
