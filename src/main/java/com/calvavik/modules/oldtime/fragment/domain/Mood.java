/*
 * Holds one mood record and is Serializable, so it can go into Intent or Bundle extras; the
 * constructor sets the inherited state to STATE_PUBLISH_ALREADY.
 */
package com.calvavik.modules.oldtime.fragment.domain;

import com.calvavik.modules.oldtime.domain.MoodPublishResult;

import java.io.Serializable;

public class Mood extends MoodPublishResult implements Serializable {

    public Mood() {
        this.state = STATE_PUBLISH_ALREADY;
    }

    public int user_id;
    public int mood_id;
    public String text;
    public String img_url;
    public String create_time;
    public String location;
    public int browse;
    public int like;
    public int comment;

}
