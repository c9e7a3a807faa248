/*
 * Holds an ordered list of XmlValue children and converts it to and from a <list> element.
 * parseXml walks the pull parser from the list's own start tag. For each child tag, newElement
 * supplies a fresh value object, which parses itself and is appended. Unknown tags go through
 * skip, so the walk always resumes at the list's depth. appendXml writes the same shape back and
 * leaves each child's markup to the child. isReadOnly answers true here, and service code uses
 * that to recognize a list before casting to it.
 */
package org.evroren.device.android.evroren.property;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.evroren.BaseService;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A named list of values, written as <list name="...">values</list>. Its children are typed values
 * (string, long, boolean, bitmap), name-only values and nested lists.
 */
public class ConfigElementList extends XmlValue {

    /**
     * Kept in insertion and parse order, which is the order appendXml writes children in.
     * getElements returns this list itself, so a caller's changes show up in the next appendXml.
     */
    private final List<XmlValue> elements = new ArrayList<XmlValue>();

    public ConfigElementList(String name) {

        super(name);
    }

    @Override
    public boolean isReadOnly() {

        // Always true for a list. The services test this before casting an XmlValue to
        // ConfigElementList.
        return true;
    }

    public List<XmlValue> getElements() {

        return elements;
    }

    public void add(XmlValue element) {

        elements.add(element);
    }

    /**
     * Converts each BaseService.Attribute by the type of its value: String, Long and Bitmap values
     * become typed values, any other value a name-only value. A null list adds nothing.
     */
    public void addAttributes(List attributes) {

        if (attributes == null) {
            return;
        }
        for (Object object : attributes) {
            // An element of another type throws ClassCastException. A Boolean value, like a null
            // one, falls to the last branch and keeps only its name.
            BaseService.Attribute attribute = (BaseService.Attribute) object;
            if (attribute.value instanceof String) {
                add(new StringProperty(attribute.name, (String) attribute.value));
            } else if (attribute.value instanceof Long) {
                add(new LongProperty(attribute.name, (Long) attribute.value));
            } else if (attribute.value instanceof Bitmap) {
                add(new BitmapProperty(attribute.name, (Bitmap) attribute.value));
            } else {
                add(new ValueProperty(attribute.name));
            }
        }
    }

    /**
     * Reads the name attribute of the current start tag and every child element up to its end
     * tag. Children with an unknown tag are skipped.
     */
    @Override
    public void parseXml(XmlPullParser parser) {

        // A missing name attribute leaves name null, and appendXml then writes no name attribute.
        name = parser.getAttributeValue("", "name");
        try {
            // This is the depth of the list's own start tag. XmlPullParser reports the matching
            // END_TAG at this same depth, which lets the loop stop at the list's end and not at a
            // child's.
            int depth = parser.getDepth();
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (eventType == XmlPullParser.START_TAG) {
                    XmlValue element = newElement(parser.getName());
                    if (element != null) {
                        // The child consumes events up to its own end tag, so the next call to
                        // next() continues after it. Example: in <list><string
                        // name="a">x</string></list>, the list starts at depth 1. The string child
                        // reads through its end tag at depth 2, and the next event is the list's
                        // END_TAG at depth 1, which ends the loop.
                        element.parseXml(parser);
                        elements.add(element);
                    } else {
                        skip(parser);
                    }
                }
                eventType = parser.next();
            }
        } catch (RuntimeException exception) {
            // Runtime exceptions, including those thrown by a child's parseXml, pass through
            // unchanged. Checked parser and I/O errors are wrapped in IllegalStateException.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void appendXml(StringBuilder sb) {

        sb.append("<list");
        if (name != null) {
            sb.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
        }
        sb.append(">");
        for (XmlValue element : elements) {
            element.appendXml(sb);
        }
        sb.append("</list>");
    }

    /**
     * Returns a fresh, empty value for a known tag name, and null for any other name, including
     * null. A nested list starts with a null name that its own parseXml then reads.
     */
    static XmlValue newElement(String type) {

        if ("string".equals(type)) {
            return new StringProperty();
        } else if ("long".equals(type)) {
            return new LongProperty();
        } else if ("boolean".equals(type)) {
            return new BooleanProperty();
        } else if ("bitmap".equals(type)) {
            return new BitmapProperty();
        } else if ("value".equals(type)) {
            return new ValueProperty();
        } else if ("list".equals(type)) {
            return new ConfigElementList(null);
        }
        return null;
    }

    /**
     * Moves the parser from the current start tag to its end tag.
     */
    static void skip(XmlPullParser parser) {

        try {
            // Uses the same depth rule as parseXml. Reaching END_DOCUMENT also ends the loop, so
            // the skip never reads past the input.
            int depth = parser.getDepth();
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT && !(eventType == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                eventType = parser.next();
            }
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
