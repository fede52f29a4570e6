/*
 * Checks how Http turns an Observable of Result into Callback calls. A SocketTimeoutException and
 * a ConnectException each become a fixed failure text. A Result whose code is not 1 fails with its
 * own msg.
 */
package com.calvavik.common;

import com.calvavik.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import rx.Observable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /**
     * The one-element array lets the anonymous Callback store whichever outcome arrives. The main
     * looper then idles until it is set. A success is prefixed with 'success ', so an unexpected
     * success shows in the assertion diff.
     */
    private String failOf(Observable<Result<String>> observable) {
        final String[] msg = new String[1];
        new Http<>(observable).setCallback(new Callback<String>() {
            @Override
            public void success(String data) {
                msg[0] = "success " + data;
            }

            @Override
            public void fail(String m) {
                msg[0] = m;
            }
        }).execute();
        TestSupport.idleUntil(() -> msg[0] != null);
        return msg[0];
    }

    @Test
    public void connectionErrorsBecomeTheTextsLaunchActivityCompares() {
        assertEquals("连接服务器超时", failOf(Observable.error(new SocketTimeoutException())));
        assertEquals("连接服务器失败", failOf(Observable.error(new ConnectException())));
    }

    @Test
    public void codeOtherThanOneFailsWithItsMessage() {
        Result<String> result = new Result<>();
        // Any code other than 1 counts as failure, and msg is passed to fail unchanged.
        result.code = -1;
        result.msg = "账号不存在";
        assertEquals("账号不存在", failOf(Observable.just(result)));
    }
}
