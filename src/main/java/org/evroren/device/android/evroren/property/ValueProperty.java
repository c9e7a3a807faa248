/*
 * A value with only a name. Parsing reads the name attribute and skips any content up to the end
 * tag, and writing always produces an empty element. isEmpty answers true, which service code uses
 * to recognize it.
 */
package org.evroren.device.android.evroren.property;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A value that has a name and nothing else, written as <value name="..."/>.
 */
public class ValueProperty extends XmlValue {

    ValueProperty() {

    }

    public ValueProperty(String name) {

        super(name);
    }

    @Override
    public boolean isEmpty() {

        return true;
    }

    @Override
    public void parseXml(XmlPullParser parser) {

        name = parser.getAttributeValue("", "name");
        ConfigElementList.skip(parser);
    }

    @Override
    public void appendXml(StringBuilder sb) {

        sb.append("<value");
        if (name != null) {
            sb.append(" name=\"").append(StringUtils.escapeForXML(name)).append("\"");
        }
        sb.append("/>");
    }
}
