/*
 * Configuration value holding a Bitmap. It serializes to Base64 of the PNG bytes and deserializes
 * by decoding and passing the image through AccountHash.createAvatar. Getters for other types
 * return fixed defaults.
 */
package org.evroren.device.android.evroren.property;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import org.evroren.device.android.evroren.util.AccountHash;

public class BitmapProperty extends ConfigValue {

    public BitmapProperty() {
        
    }

    public BitmapProperty(String name, Bitmap value) {

        super(name, value);
    }

    @Override
    public String getType() {

        return "bitmap";
    }

    @Override
    public Bitmap getBitmap() {

        return (Bitmap) value;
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

        // A missing bitmap serializes to an empty string.
        if (value == null) {
            
            return "";
        }
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 0, stream);
        byte[] byteArray = stream.toByteArray();
        return org.jivesoftware.smack.util.StringUtils.encodeBase64(byteArray);
    }

    Bitmap decodeBitmap(String encoded) {

        byte[] buffer = org.jivesoftware.smack.util.StringUtils.decodeBase64(encoded);
        // Deserializing replaces the stored value with the createAvatar result and returns it.
        value = AccountHash.createAvatar(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
        
        return (Bitmap) value;
    }

    @Override
    Object deserialize(String string) {

        return decodeBitmap(string);
    }
}
