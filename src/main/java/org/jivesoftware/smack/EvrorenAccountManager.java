/*
 * Extends Smack's AccountManager with a call that changes account fields of the signed-in user and
 * remembers the new values. updateAccountAttributes sends a jabber:iq:register SET and waits for
 * the answer with the same packet id. Only on success does it store the values, which
 * getAccountAttribute then returns ahead of the superclass's answer. Both methods are synchronized
 * on the manager, so a read never sees an update half stored.
 */
package org.jivesoftware.smack;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Account manager that also updates the attributes of the signed-in account.
 */
public class EvrorenAccountManager extends AccountManager {

    private final Connection connection;

    /** The attributes changed through this manager, newer than the registration info it reads. */
    private final Map<String, String> updatedAttributes = new HashMap<String, String>();

    public EvrorenAccountManager(Connection connection) {
        super(connection);

        this.connection = connection;
    }

    /**
     * Update the account attributes (jabber:iq:register fields) of the signed-in user. A
     * "password" field changes the password.
     *
     * @param attributes the field names and their values.
     * @throws XMPPException if the server refuses the change or does not answer.
     */
    public synchronized void updateAccountAttributes(Map<String, String> attributes) throws XMPPException {
        Registration registration = new Registration();
        registration.setType(IQ.Type.SET);
        registration.setTo(connection.getServiceName());
        // A copy, so the username can be added without changing the caller's map.
        Map<String, String> fields = new HashMap<String, String>(attributes);
        // The local part of the full JID: for user@host/resource it sends user.
        fields.put("username", StringUtils.parseName(connection.getUser()));
        registration.setAttributes(fields);

        PacketFilter filter = new AndFilter(new PacketIDFilter(registration.getPacketID()),
                new PacketTypeFilter(IQ.class));
        // The collector is created before sending so an answer that arrives quickly is not missed.
        PacketCollector collector = connection.createPacketCollector(filter);
        connection.sendPacket(registration);
        // Waits at most the reply timeout; null means no answer came in time.
        IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (result == null) {
            throw new XMPPException("No response from server.");
        } else if (result.getType() == IQ.Type.ERROR) {
            throw new XMPPException(result.getError());
        }
        // Stores the caller's fields only, not the added username, and only after the server
        // accepted them.
        updatedAttributes.putAll(attributes);
    }

    @Override
    public synchronized String getAccountAttribute(String name) {
        // Uses containsKey rather than a null check on get, so a field updated to null still
        // overrides the superclass value.
        return updatedAttributes.containsKey(name) ? updatedAttributes.get(name) : super.getAccountAttribute(name);
    }
}
