/*
 * Base for named, typed values. Subclasses supply the tag name and convert between the stored
 * Object and its text, while this class reads and writes the element around that text. parseXml
 * takes the element text with nextText and hands it to deserialize, and appendXml escapes whatever
 * serialize returns. isHidden answers true, and service code uses that to recognize a typed value
 * before casting.
 */
package org.evroren.device.android.evroren.property;

import android.graphics.Bitmap;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A named, typed value. In XML the tag is getType() and the text is serialize(), for example
 * <string name="id">...</string>; a value without a name has no name attribute.
 */
public abstract class ConfigValue extends XmlValue {

    /**
     * Set by the constructor, or by parseXml from the result of deserialize.
     */
    protected Object value;

    public ConfigValue() {

    }

    public ConfigValue(String name, Object value) {

        super(name);
        this.value = value;
    }

    public abstract String getType();

    public abstract Bitmap getBitmap();

    public abstract boolean getBoolean();

    public abstract long getLong();

    public abstract String serialize();

    abstract Object deserialize(String string);

    public String getStringValue() {

        // Casts without a check, so calling it on a value that holds no String throws
        // ClassCastException.
        return (String) value;
    }

    public Object getValue() {

        return value;
    }

    @Override
    public boolean isHidden() {

        return true;
    }

    /**
     * Reads the name attribute and the text of the current start tag, up to its end tag.
     */
    @Override
    public void parseXml(XmlPullParser parser) {

        name = parser.getAttributeValue("", "name");
        try {
            // nextText needs a start tag whose content is text only, and it leaves the parser on
            // the end tag, so a containing list's loop continues after this element. Unlike in
            // ConfigElementList, runtime errors are wrapped here as well.
            value = deserialize(parser.nextText());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * A null serialized form is written as an empty element.
     */
    @Override
    public void appendXml(StringBuilder sb) {

        sb.append("<").append(getType());
        if (name != null) {
            sb.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
        }
        String text = serialize();
        if (text == null) {
            sb.append("/>");
        } else {
            sb.append(">").append(StringUtils.escapeForXML(text)).append("</").append(getType()).append(">");
        }
    }
}
