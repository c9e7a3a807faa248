/*
 * Holds one received chat message, with sender, recipient, text and time, and a numeric id taken
 * from a counter shared by the class.
 */
package org.evroren.device.android.evroren.chat;

import java.util.Date;

class ChatMessage {

    private   long   id;
    private   String from;
    private   String to;
    private   String text;
    private   Date   date;
    
    private static   long   nextId = 0;
    
    ChatMessage(String from, String to, String text, Date date) {
        
        // Ids start at 0 and rise by one for each message, across every sender.
        this.id = ChatMessage.nextId++;
        this.from = from;
        this.to = to;
        this.text = text;
        this.date = date;
    }

    long getId() {
        
        return id;
    }
}
