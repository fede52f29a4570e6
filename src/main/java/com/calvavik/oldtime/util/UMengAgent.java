package com.calvavik.oldtime.util;

import android.content.Context;

/**
 * UMeng analytics as MainActivity uses it. Its implementation, UMengAgentImpl, is loaded by name and may be
 * absent.
 */
public interface UMengAgent {
    /**
     * Allowed before the user has agreed; init waits for agreement.
     */
    void preInit(Context context);

    void init(Context context);

    void onResume(Context context);

    void onPause(Context context);
}
