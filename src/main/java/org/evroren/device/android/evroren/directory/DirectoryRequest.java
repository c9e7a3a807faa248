/*
 * IQ packet that DirectoryProvider builds; its element name and namespace match the provider's
 * registration.
 */
package org.evroren.device.android.evroren.directory;

import org.evroren.device.android.evroren.DirectoryBase;

public class DirectoryRequest extends DirectoryBase {

    public DirectoryRequest() {
        super("directory", "urn:xmpp:evroren:directory:1");
        setVersion("1.5.1");
    }
}
