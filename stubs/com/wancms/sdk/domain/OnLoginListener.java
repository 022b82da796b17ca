// Stand-in for the Wancms game SDK (not on any registry).
package com.wancms.sdk.domain;

public interface OnLoginListener {
    void loginSuccess(LogincallBack back);

    void loginError(LoginErrorMsg msg);
}
