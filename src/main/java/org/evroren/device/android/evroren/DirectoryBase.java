/*
 * Builds and reads the IQ payload shared by the twincode, directory, repository and management
 * services. Outgoing requests are assembled with the setters and setAttribute, then
 * getChildElementXML writes the dispatch keys as attributes and the named values as children.
 * Incoming packets are filled by parse, after which the typed getters look a value up by name and
 * convert it, returning null, 0 or false when it is missing. All named values live in one ordered
 * ConfigElementList that both directions share.
 */
package org.evroren.device.android.evroren;

import java.util.UUID;

import android.graphics.Bitmap;

import org.evroren.device.android.evroren.property.BitmapProperty;
import org.evroren.device.android.evroren.property.BooleanProperty;
import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.LongProperty;
import org.evroren.device.android.evroren.property.StringProperty;
import org.evroren.device.android.evroren.property.XmlValue;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQ of the twincode, directory, repository and management services. The dispatch keys version,
 * service, action and request-id are attributes of the child element; the named values are its
 * children:
 * <twincode xmlns="..." version="1.5.0" service="inbound" action="..." request-id="1">
 * <string name="id">...</string><long name="modification-date">0</long><list name="attributes">...</list>
 * </twincode>
 */
public class DirectoryBase extends IQ {

    private final String elementName;
    private final String namespace;
    private String version;
    private String service;
    private String action;
    private long requestId;
    /**
     * Unnamed container; its children are the named values, written out in the order they were
     * added.
     */
    private final ConfigElementList elements = new ConfigElementList(null);

    public DirectoryBase(String elementName, String namespace) {

        this.elementName = elementName;
        this.namespace = namespace;
    }

    public void setVersion(String version) {

        this.version = version;
    }

    public void setService(String service) {

        this.service = service;
    }

    public String getAction() {

        return action;
    }

    public void setAction(String action) {

        this.action = action;
    }

    public long getRequestId() {

        return requestId;
    }

    public void setRequestId(long requestId) {

        this.requestId = requestId;
    }

    /**
     * Sets the named value, replacing one of the same name: a Long or Integer becomes a long
     * value, a Boolean a boolean value, a Bitmap a bitmap value, anything else (UUID, String) a
     * string value.
     */
    public void setAttribute(String name, Object value) {

        XmlValue element;
        // An Integer is widened, so setAttribute("count", 3) stores the long 3. Other Number types
        // such as Double fall to the string branch.
        if (value instanceof Long || value instanceof Integer) {
            element = new LongProperty(name, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            element = new BooleanProperty(name, (Boolean) value);
        } else if (value instanceof Bitmap) {
            element = new BitmapProperty(name, (Bitmap) value);
        } else {
            // A null value still adds an element, holding null text, rather than removing the
            // name.
            element = new StringProperty(name, value != null ? value.toString() : null);
        }
        // Removing the old element first keeps names unique, since getElement returns only the
        // first match. The replacement goes to the end, so the value's position changes.
        XmlValue old = getElement(name);
        if (old != null) {
            elements.getElements().remove(old);
        }
        addElement(element);
    }

    public void addElement(XmlValue element) {

        // Adds without checking the name, so a second element with the same name is kept but stays
        // hidden behind the first for getElement.
        elements.add(element);
    }

    /**
     * Returns the named child, or null.
     */
    public XmlValue getElement(String name) {

        for (XmlValue element : elements.getElements()) {
            // Linear search with case-sensitive names; the first match wins.
            if (name.equals(element.getName())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Returns null when the value is absent or is not a UUID.
     */
    public UUID getUUID(String name) {

        String value = getString(name);
        if (value == null) {
            return null;
        }
        try {
            // For example "not-a-uuid" gives null rather than throwing.
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Returns 0 when the value is absent.
     */
    public long getLong(String name) {

        XmlValue element = getElement(name);
        // A named child that is not a ConfigValue, such as a list, also reads as 0.
        return element instanceof ConfigValue ? ((ConfigValue) element).getLong() : 0;
    }

    /**
     * Returns the text of the named value, or null when it is absent.
     */
    public String getString(String name) {

        XmlValue element = getElement(name);
        // Lists and other children that are not ConfigValue return null.
        return element instanceof ConfigValue ? ((ConfigValue) element).serialize() : null;
    }

    /**
     * Returns false when the value is absent.
     */
    public boolean getBoolean(String name) {

        XmlValue element = getElement(name);
        return element instanceof ConfigValue && ((ConfigValue) element).getBoolean();
    }

    /**
     * The value holds an ErrorCode constant name. Returns null when it is absent and
     * OPERATION_FAILURE when the name is unknown.
     */
    public EvrorenException.ErrorCode getErrorCode(String name) {

        String value = getString(name);
        if (value == null) {
            return null;
        }
        try {
            // valueOf matches the constant name exactly, case included, so "not_connected" maps to
            // OPERATION_FAILURE.
            return EvrorenException.ErrorCode.valueOf(value);
        } catch (IllegalArgumentException exception) {
            return EvrorenException.ErrorCode.OPERATION_FAILURE;
        }
    }

    /**
     * Number of named values, lists included. 2 is the short form: id and modification-date.
     */
    public int getStatus() {

        return elements.getElements().size();
    }

    /**
     * Reads the attributes and children of the current start tag, up to its end tag.
     */
    public void parse(XmlPullParser parser) {

        // An absent attribute reads as null and is then left out when the IQ is written again.
        version = parser.getAttributeValue("", "version");
        service = parser.getAttributeValue("", "service");
        action = parser.getAttributeValue("", "action");
        try {
            // Long.parseLong throws NumberFormatException for null too, so a missing or malformed
            // request-id becomes 0.
            requestId = Long.parseLong(parser.getAttributeValue("", "request-id"));
        } catch (NumberFormatException exception) {
            requestId = 0;
        }
        // Comes after the attribute reads because the parser's attributes belong to the current
        // start tag, and parsing the children moves past it.
        elements.parseXml(parser);
    }

    @Override
    public String getChildElementXML() {

        StringBuilder sb = new StringBuilder();
        sb.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"");
        appendAttribute(sb, "version", version);
        appendAttribute(sb, "service", service);
        appendAttribute(sb, "action", action);
        // request-id is always written, 0 included, while the other three are omitted when null.
        appendAttribute(sb, "request-id", String.valueOf(requestId));
        sb.append(">");
        for (XmlValue element : elements.getElements()) {
            element.appendXml(sb);
        }
        sb.append("</").append(elementName).append(">");
        return sb.toString();
    }

    private static void appendAttribute(StringBuilder sb, String name, String value) {

        if (value != null) {
            // Only attribute values are escaped; elementName and namespace go out as given.
            sb.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
        }
    }
}
