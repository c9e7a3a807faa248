/*
 * Configuration value holding a Boolean, written as "true" or "false"; getters for other types
 * return null, false or 0.
 */
package org.evroren.device.android.evroren.property;

import android.graphics.Bitmap;

public class BooleanProperty extends ConfigValue {

    BooleanProperty() {
        
    }

    public BooleanProperty(String name, Boolean value) {

        super(name, value);
    }

    @Override
    public String getType() {

        return "boolean";
    }

    @Override
    public Bitmap getBitmap() {

        return null;
    }

    @Override
    public boolean getBoolean() {

        return (Boolean) value;
    }

    @Override
    public long getLong() {

        return 0;
    }

    @Override
    public String serialize() {

        return ((Boolean) value) ? "true" : "false";
    }

    Boolean parseBoolean(String text) {

        // Only the exact text "true" reads as true; "TRUE", "1" or null all read as false.
        return "true".equals(text) ? true : false;
    }

    @Override
    Object deserialize(String string) {

        return parseBoolean(string);
    }
}
