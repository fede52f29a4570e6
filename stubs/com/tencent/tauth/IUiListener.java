// Stands in for com.tencent.tauth.IUiListener, the QQ open SDK's sign-in callback (not served).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();

    void onWarning(int code);
}
