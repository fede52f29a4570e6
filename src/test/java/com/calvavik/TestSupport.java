package com.calvavik;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calvavik.common.ApiInterface;
import com.calvavik.common.Result;
import com.calvavik.common.RetrofitSingleton;
import com.calvavik.component.utils.Helper;
import com.calvavik.component.utils.SharedPreferencesUtil;
import com.calvavik.service.OTService;
import com.calvavik.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.function.BooleanSupplier;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helper: the stand-in server, OTService bound as the phone would bind it, and idling
 * the paused main looper while network answers arrive on other threads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in server on a free port and points the app's stored host at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.setHost(server.url());
        RetrofitSingleton.init(app);
        return server;
    }

    private static StubServer shared;

    /**
     * One stand-in for the whole run, for tests that upload photos (OSSUpload keeps its first STS
     * url). Points the app's host at it with a fresh session, and OSSUpload's endpoint host through
     * the JVM's proxy setting (loopback addresses are not proxied).
     */
    public static StubServer sharedServer() {
        if (shared == null) {
            shared = StubServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(URI.create(shared.url()).getPort()));
        }
        SharedPreferencesUtil.setHost(shared.url());
        RetrofitSingleton.init(RuntimeEnvironment.getApplication());
        return shared;
    }

    /** Registers an account on the stand-in and logs the API in as it; returns the user id. */
    public static int signUp(StubServer server, String email, String password) {
        ApiInterface api = RetrofitSingleton.getApiService();
        ok(api.userRegisterCode(email));
        ok(api.userRegister(server.codeFor(email), Helper.md5(password)));
        return ok(api.userLogin(email, Helper.md5(password), OTService.LOGIN_TYPE)).id;
    }

    /** Waits for a call's answer and checks that it succeeded (code 1); returns its data. */
    public static <T> T ok(Observable<Result<T>> call) {
        Result<T> result = call.toBlocking().first();
        assertEquals(result.msg, 1, result.code);
        return result.data;
    }

    /** Creates OTService and lets every bindService(OTService) reach it; returns the service. */
    public static OTService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        OTService service = Robolectric.buildService(OTService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OTService.class), service.onBind(null));
        return service;
    }

    /** Points the app at a local port where nothing listens, with a fresh session: every call fails. */
    public static void useClosedPort() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            AppStart.useHost("http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    /** The message of the dialog shown last (tip, alert or progress), or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a dialog with this message and presses its positive button. */
    public static void clickDialogOk(String message) {
        idleUntil(() -> message.equals(dialogText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
