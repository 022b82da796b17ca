// Stand-in for the Wancms game SDK (a sign-in and billing service, not on any registry): a plain
// login dialog, a float button that logs out, and a billing that always answers unpaid.
package com.wancms.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.wancms.sdk.domain.LoginErrorMsg;
import com.wancms.sdk.domain.LogincallBack;
import com.wancms.sdk.domain.LogoutcallBack;
import com.wancms.sdk.domain.OnLoginListener;
import com.wancms.sdk.domain.OnLogoutListener;
import com.wancms.sdk.domain.OnPaymentListener;
import com.wancms.sdk.domain.PaymentErrorMsg;

import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;

public class WancmsSDKManager {
    final private String TAG = "WancmsSDK";
    private final Activity activity;
    //悬浮窗
    private Button floatView;

    private WancmsSDKManager(Activity activity) {
        this.activity = activity;
    }

    public static WancmsSDKManager getInstance(Activity activity) {
        return new WancmsSDKManager(activity);
    }

    //登录框：输入用户名
    public void showLogin(Activity activity, final OnLoginListener listener) {
        final EditText userName = new EditText(activity);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = userName.getText().toString().trim();
                if (which != DialogInterface.BUTTON_POSITIVE || name.isEmpty()) {
                    listener.loginError(new LoginErrorMsg());
                    return;
                }
                LogincallBack back = new LogincallBack();
                back.username = name;
                back.logintime = System.currentTimeMillis() / 1000;
                back.sign = md5(name + back.logintime);
                listener.loginSuccess(back);
            }
        };
        new AlertDialog.Builder(activity).setTitle("登录").setView(userName).setCancelable(false)
                .setPositiveButton("登录", onClick).setNegativeButton("取消", onClick).show();
    }

    //悬浮窗，点击注销
    public void showFloatView(final OnLogoutListener listener) {
        if (floatView != null) return;
        floatView = new Button(activity);
        floatView.setText("注销");
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.logoutSuccess(new LogoutcallBack());
            }
        });
        activity.addContentView(floatView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setRoleDate(Context context, String roleId, String roleName, String roleLevel,
                            String serverId, String serverName, JSONObject ext) {
        Log.d(TAG, "setRoleDate " + roleId + " " + roleName + " " + roleLevel + " "
                + serverId + " " + serverName + " " + ext);
    }

    //计费替身：总是未支付
    public void showPay(Activity activity, String roleid, String money, String serverid, String productname,
                        String productdesc, String attach, OnPaymentListener listener) {
        Log.d(TAG, "showPay " + roleid + " " + money + " " + serverid + " " + productname + " "
                + productdesc + " " + attach);
        listener.paymentError(new PaymentErrorMsg());
    }

    public void showdialog() {
        Log.d(TAG, "showdialog");
    }

    public void ReStartServer() {
        Log.d(TAG, "ReStartServer");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
