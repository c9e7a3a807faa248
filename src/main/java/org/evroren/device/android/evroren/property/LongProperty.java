/*
 * Configuration value holding a Long, serialized with toString and parsed back with Long.valueOf;
 * getters for other types return null or false.
 */
package org.evroren.device.android.evroren.property;

import android.graphics.Bitmap;

public class LongProperty extends ConfigValue {

    LongProperty() {
        
    }

    public LongProperty(String name, Long value) {

        super(name, value);
    }

    @Override
    public String getType() {

        return "long";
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

        return (Long) value;
    }

    @Override
    public String serialize() {

        return ((Long) value).toString();
    }

    Long parseLong(String buffer) {

        Long value;
        try {
            // Text that does not parse, such as "12a" or null, makes valueOf throw and reads as 0.
            value = Long.valueOf(buffer);
        } catch (Exception e) {

            value = 0L;
        }

        return value;
    }

    @Override
    Object deserialize(String string) {
        
        return parseLong(string);
    }
}
