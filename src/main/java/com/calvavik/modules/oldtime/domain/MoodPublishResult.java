package com.calvavik.modules.oldtime.domain;

import java.io.Serializable;

/**
 * Publishing state and visibility of a new mood. state takes the STATE_ values 100 to 104 and
 * attribute the ATTRIBUTE_ values 0 to 2.
 */
public class MoodPublishResult implements Serializable {

    /**
     * 发布状态
     * 新说说处于发布中状态，待提交的
     */
    public static final int STATE_PUBLISHING = 100;
    /**
     * 发布状态
     * 新说说处于 未提交状态
     */
    public static final int STATE_UN_PUBLISH = 101;
    /**
     * 发布状态
     * 新说说提交发布失败
     */
    public static final int STATE_PUBLISH_FAIL = 102;
    /**
     * 发布状态
     * 新说说提交发布成功
     */
    public static final int STATE_PUBLISH_SUCCESS = 103;
    /**
     * 发布状态
     * 新说说提交发布成功之后，所清理的页面已经出来了。
     */
    public static final int STATE_PUBLISH_ALREADY = 104;
    /**
     * 范围
     * 私密 (完全仅自己可见)
     */
    public static final int ATTRIBUTE_PRIVATE_FORCE = 0;
    /**
     * 范围
     * 私密 (完全仅自己可见,之后可以被更改)
     */
    public static final int ATTRIBUTE_PRIVATE = 1;
    /**
     * 范围
     * 公开 (所有人可见)
     */
    public static final int ATTRIBUTE_PUBLIC = 2;

    public int content_id;/*服务器分配的ID*/
    public int state;/*发布状态*/
    public int attribute;/*可见*/
    /**
     * Stays -1 until the MoodPublish constructor assigns a stub id.
     */
    public int flag = -1;/*本地存根ID*/
}
