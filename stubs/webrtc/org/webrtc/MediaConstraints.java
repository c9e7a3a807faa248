/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Mandatory and optional key/value constraints.
 */
public class MediaConstraints {

    public static class KeyValuePair {

        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {

            this.key = key;
            this.value = value;
        }

        public String getKey() {

            return key;
        }

        public String getValue() {

            return value;
        }

        @Override
        public String toString() {

            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    /**
     * Returns the value of a mandatory constraint, or null.
     */
    String getMandatory(String key) {

        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {

        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
