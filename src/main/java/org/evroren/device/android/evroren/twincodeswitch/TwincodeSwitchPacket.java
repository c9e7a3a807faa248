/*
 * Packet type for the switch service, tagged with a fixed version and the service name "switch".
 */
package org.evroren.device.android.evroren.twincodeswitch;

import org.evroren.device.android.evroren.twincode.TwincodeIq;

public class TwincodeSwitchPacket extends TwincodeIq {
    public TwincodeSwitchPacket() {
        super();
        setVersion("1.5.0");
        setService("switch");
    }
}
