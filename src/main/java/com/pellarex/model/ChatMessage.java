package com.pellarex.model;

/**
 * A chat bubble kept on the device only. type 0 is the user, 1 the pet or the AI assistant.
 */
public class ChatMessage {
    private final int type;
    private final String content;

    public ChatMessage(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int getType() { return type; }
    public String getContent() { return content; }
}
