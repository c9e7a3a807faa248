/*
 * Configuration value holding a String, stored and read back unchanged; getters for other types
 * return null, false or 0.
 */
package org.evroren.device.android.evroren.property;

import android.graphics.Bitmap;

public class StringProperty extends ConfigValue {

    StringProperty() {
        
    }

    public StringProperty(String name, String value) {

        super(name, value);
    }

    @Override
    public String getType() {

        return "string";
    }

    @Override
    public Bitmap getBitmap() {

        return null;
    }

    @Override
    public boolean getBoolean() {

        return false;
    }

    @Override
    public long getLong() {

        return 0;
    }

    @Override
    public String serialize() {

        // serialize returns the stored string and deserialize returns its input, so a round trip
        // yields the same text.
        return (String) value;
    }

    String parseString(String text) {

        return text;
    }

    @Override
    Object deserialize(String string) {

        return parseString(string);
    }
}
