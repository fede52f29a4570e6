package com.calvavik.common;

/**
 * Http请求回调：成功返回data，失败返回提示信息
 */
public interface Callback<T> {
    void success(T data);

    void fail(String msg);
}
