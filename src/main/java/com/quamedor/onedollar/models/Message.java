/*
 * Chat message with dates, text, product and recipient ids and author, plus the unread,
 * numberOfNoneRead and isMessageInfo fields.
 */
package com.quamedor.onedollar.models;

public class Message {
    public String creation_date;

    public String creation_date_text;

    public String comment;

    public int product;

    public int to_user;

    public UserModel user;

    public boolean unread;

    public int numberOfNoneRead;

    public boolean isMessageInfo;
}
