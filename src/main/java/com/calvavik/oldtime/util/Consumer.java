/*
 * Single-method callback that hands upload results and error messages back.
 */
package com.calvavik.oldtime.util;

public interface Consumer<T> {
    void accept(T object);
}
