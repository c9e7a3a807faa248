package org.evroren.device.android.evroren.repository;

import org.evroren.device.android.evroren.DirectoryBase;

public class RepositoryIq extends DirectoryBase {

    /**
     * Default constructor based on default name space.
     */
    public RepositoryIq() {
        // Element name and namespace must match those in RepositoryIqProvider.register, or
        // incoming packets are not parsed into this class.
        super("repository", "urn:xmpp:evroren:repository:1");
        setVersion("1.0.0");
    }
}
