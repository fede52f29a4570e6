package com.calvavik.modules.oldtime.domain;

/**
 * 评论
 */
public class Comment {
    public int id;/*评论ID*/
    public int user_id;/*评论者ID*/
    public String nick;/*昵称*/
    public String text;/*内容描述*/
    public String photo;/*评论者头像*/
    /**
     * The details adapter formats this with Time.getDIYTime as MM月dd日 HH:mm.
     */
    public String create_time;/*发表时间*/
}
