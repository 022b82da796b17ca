// Stand-in for the Wancms game SDK (not on any registry).
package com.wancms.sdk.domain;

public interface OnLogoutListener {
    void logoutSuccess(LogoutcallBack back);

    void logoutError(LogoutErrorMsg msg);
}
