/*
 * Builds a SET IQ that asks a fixed service address to start a password reset for one username.
 */
package org.evroren.device.android.evroren.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the server to start the password reset of an account. No answer is awaited.
 */
public class PasswordResetRequest extends IQ {

    private final String username;

    public PasswordResetRequest(String username) {
        this.username = username;
        setType(IQ.Type.SET);
        setTo("service.example");
    }

    @Override
    public String getChildElementXML() {
        // Escaping keeps characters such as < or & in the username from breaking the XML element.
        return "<password-reset xmlns='urn:xmpp:evroren:account:1'><username>"
                + StringUtils.escapeForXML(username) + "</username></password-reset>";
    }
}
