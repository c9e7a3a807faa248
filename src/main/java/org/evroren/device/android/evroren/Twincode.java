/*
 * Declares a read-only view of something identified by a UUID. It has one of four facets, readable
 * through getFacet or a boolean check per facet, plus named attributes.
 */
package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

public interface Twincode {

    public static enum TwincodeFacet {FACTORY, INBOUND, OUTBOUND, SWITCH}

    public boolean isTwincodeFactory();

    public boolean isTwincodeInbound();

    public boolean isTwincodeOutbound();

    public boolean isTwincodeSwitch();

    public TwincodeFacet getFacet();

    public UUID getId();

    public List getAttributes();

    public Object getAttribute(String name);
}
