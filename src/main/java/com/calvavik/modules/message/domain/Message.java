/*
 * Serializable record of one message: its text, time, sender ID, nick, photo and read flag.
 */
package com.calvavik.modules.message.domain;

import java.io.Serializable;

public class Message implements Serializable {
    public int id;
    public String text;
    public String time;
    public int send_user_id;
    public String nick;
    public String photo;
    public int read;//是否已读
}
