/*
 * Holds a mood the user is about to post and converts it into a Mood, so it can be shown before
 * the server returns a content id.
 */
package com.calvavik.modules.oldtime.domain;

import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.component.utils.Time;
import com.calvavik.modules.oldtime.fragment.domain.Mood;

import java.io.Serializable;
import java.util.List;

/**
 * 待发布的信息 封装类
 */
public class MoodPublish extends MoodPublishResult implements Serializable {

    public String text;/*说说信息*/
    public List<String> imgUrls;/*图片地址集合*/
    public String time;/*发表时间*/
    public String location;/*定位地址*/

    /**
     * Each new instance takes a local stub id from getNoRepeatNum, starts in the unpublished state
     * and is stamped with the current time.
     */
    public MoodPublish() {
        this.flag = SharedPreferencesUtil.getNoRepeatNum();
        this.state = STATE_UN_PUBLISH;
        this.time = Time.getNowYMDHMSTime();
    }

    /**
     * 类型转换
     * 将待发布 信息 转换为待显示 信息 Mood
     */
    public Mood getMood() {
        // Counters start at zero and mood_id at -1; content_id, state and flag are carried over
        // unchanged.
        Mood mood = new Mood();
        mood.content_id = content_id;
        mood.browse = 0;
        mood.comment = 0;
        mood.create_time = time;
        // 图片地址集合的转换
        mood.img_url = convertImgUrl();
        mood.like = 0;
        mood.location = location;
        mood.mood_id = -1;
        mood.state = state;
        mood.flag = flag;
        mood.text = text;
        mood.user_id = SharedPreferencesUtil.getUserId();
        return mood;
    }

    /**
     * 图片地址集合 字符串 转换
     */
    private String convertImgUrl() {
        // URLs are joined with a separator after each one, so [a, b] becomes "a;b;". A null or
        // empty list gives an empty string.
        String imgUrl = "";
        if (imgUrls != null && !imgUrls.isEmpty()) {
            for (String url : imgUrls) {
                imgUrl += (url + ";");
            }
        }
        return imgUrl;
    }
}
