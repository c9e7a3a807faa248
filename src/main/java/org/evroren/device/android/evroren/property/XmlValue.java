package org.evroren.device.android.evroren.property;

import org.xmlpull.v1.XmlPullParser;

/**
 * The {@link XmlValue} class represents a generic property value that is read and written in XML format.
 */
public abstract class XmlValue {

    protected String name;
 
    public XmlValue() {
    
    }
    
    public XmlValue(String name) {
        
        this.name = name;
    }

    public String getName() {
        
        return name;
    }

    public boolean isReadOnly() {
        
        return false;
    }
    
    public boolean isHidden() {
        
        return false;
    }
    
    public boolean isEmpty() {
        
        return false;
    }
    
    /**
     * Base defaults are not read-only, not hidden, not empty and not valid; subclasses override
     * them as needed.
     */
    public boolean isValid() {

        return false;
    }
    
    /**
     * Reads this value from the parser's current position.
     */
    public abstract void parseXml(XmlPullParser parser);
    
    /**
     * Appends this value as XML to sb.
     */
    public abstract void appendXml(StringBuilder sb);
}
