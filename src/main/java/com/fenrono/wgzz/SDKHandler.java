/*
 * Connects JS calls from the Egret runtime to the WancmsSDKManager held by MainActivity and
 * reports SDK results back to JS. setNativeLauncher stores the activity and runtime and registers
 * the SDK callbacks, and startLauncher then initializes the runtime and shows the splash, so it
 * has to come second. Every reply goes through sendToJs as one JSON object on the callJSNativeFunc
 * interface, tagged with callType and an sdkcode that is 0 on success. Init, login and a logout
 * from the floating view produce replies and exit opens a dialog, while role data and pay only
 * pass parsed fields to the SDK.
 */
package com.fenrono.wgzz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.wancms.sdk.domain.LoginErrorMsg;
import com.wancms.sdk.domain.LogincallBack;
import com.wancms.sdk.domain.LogoutErrorMsg;
import com.wancms.sdk.domain.LogoutcallBack;
import com.wancms.sdk.domain.OnLoginListener;
import com.wancms.sdk.domain.OnLogoutListener;
import com.wancms.sdk.domain.OnPaymentListener;
import com.wancms.sdk.domain.PaymentCallbackInfo;
import com.wancms.sdk.domain.PaymentErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKHandler {
    final private String TAG = "SDKHandler";
    // 全局唯一实例
    private static SDKHandler _instance = null;
    private EgretNativeAndroid _nativeAndroid;
    // Activity实例
    private MainActivity _activity = null;

    //SDK注销监听
    public OnLogoutListener onlogoutlistener = new OnLogoutListener() {
        // Shared by the floating view shown from MainActivity.onResume and after login; a
        // successful logout sends callType logout with sdkcode 0, and logout errors are ignored.
        @Override
        public void logoutSuccess(LogoutcallBack arg0) {
            Log.d(TAG, "注销成功");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("callType", "logout");  //SDK方法调用
            map.put("sdkcode", 0);   //错误编号
            SDKHandler.getInstance().sendToJs(map);
        }

        @Override
        public void logoutError(LogoutErrorMsg arg0) {}
    };

    //永久获取单例
    public static SDKHandler getInstance() {
        // Lazily created; every callback below goes through this one instance, so _activity and
        // _nativeAndroid must be set before JS can call in.
        if (_instance == null) {
            _instance = new SDKHandler();
        }
        return _instance;
    }

    //退出接口
    public void exit() {
        // Shows a confirm dialog on _activity; only the positive button finishes the activity, and
        // the negative one just closes the dialog. Reached both from a double back press and from
        // SDKExitNative.
        new AlertDialog.Builder(SDKHandler.getInstance()._activity).setTitle("退出").setMessage("是否退出游戏?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        SDKHandler.getInstance()._activity.finish();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Must run before startLauncher and before JS can make any SDK call, since each handler
     * dereferences _activity and sendToJs uses _nativeAndroid.
     */
    public void setNativeLauncher(MainActivity activity, EgretNativeAndroid nativeAndroid) {
        _activity = activity;
        _nativeAndroid = nativeAndroid;

        //初始化/////////////////////////////////////////////////
        nativeAndroid.setExternalInterface("SDKInitNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Init does not touch the SDK; it replies at once with the app id from GameConfig
                // and sdkcode 0.
                Log.d(TAG, "init");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("callType", "init");  //SDK方法调用
                map.put("appid", GameConfig.Appid);
                map.put("sdkcode", 0);   //错误编号
                SDKHandler.getInstance().sendToJs(map);
            }
        });
        //登入SDK/////////////////////////////////////////////////
        nativeAndroid.setExternalInterface("SDKLoginNative", new INativePlayer.INativeInterface() {
            // Opens the SDK login UI and ignores the message from JS. Both outcomes reply with
            // callType login: an error sends sdkcode 1, and success sends 0 with the SDK's login
            // time, sign, username and real-name type, then shows the floating view.
            @Override
            public void callback(String message) {
                //SDK登入
                SDKHandler.getInstance()._activity.wancmssdkmanager.showLogin(SDKHandler.getInstance()._activity, new OnLoginListener() {
                    @Override
                    public void loginError(LoginErrorMsg arg0) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("os", "android");
                        map.put("callType", "login");  //SDK方法调用
                        map.put("sdkcode", 1);   //错误编号
                        SDKHandler.getInstance().sendToJs(map);
                    }
                    @Override
                    public void loginSuccess(LogincallBack back) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("os", "android");
                        map.put("logintime", back.logintime);
                        map.put("sign", back.sign);
                        map.put("username", back.username);
                        map.put("RealNameTyPE", back.RealNameType);
                        map.put("callType", "login");  //SDK方法调用
                        map.put("sdkcode", 0);   //错误编号
                        SDKHandler.getInstance().sendToJs(map);
                        //加个悬浮窗
                        SDKHandler.getInstance()._activity.wancmssdkmanager.showFloatView(onlogoutlistener);
                    }
                });
            }
        });
        //注销SDK/////////////////////////////////////////////////
        nativeAndroid.setExternalInterface("SDKLogoutNative", new INativePlayer.INativeInterface() {
            // Does nothing; logouts reach JS only through onlogoutlistener from the SDK's floating
            // view.
            @Override
            public void callback(String message) {

            }
        });

        //退出/////////////////////////////////////////////////
        nativeAndroid.setExternalInterface("SDKExitNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                SDKHandler.getInstance().exit();
            }
        });

        //设置角色信息/////////////////////////////////////////////////
        nativeAndroid.setExternalInterface("SDKRoleDataNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Expects roleId, roleName, roleLevel, serverId and serverName as strings and ext
                // as an object; a missing key throws JSONException, which is logged, and the SDK
                // is not called.
                try {
                    JSONObject json = new JSONObject(message);
                    SDKHandler.getInstance()._activity.wancmssdkmanager.setRoleDate(SDKHandler.getInstance()._activity,
                            json.getString("roleId"),
                            json.getString("roleName"),
                            json.getString("roleLevel"),
                            json.getString("serverId"),
                            json.getString("serverName"),
                            json.getJSONObject("ext"));

                    Log.d(TAG, "end setRoleDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Registered but empty, so JS calls to it have no effect.
        nativeAndroid.setExternalInterface("SDKsetDataNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
            }
        });

        //支付/////////////////////////////////////////////////
        nativeAndroid.setExternalInterface("SDKPayNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "SDKPayNative");
                // Expects roleid, money, serverid, productname, productdesc and attach; the
                // payment result is only logged and never sent back to JS.
                try {
                    JSONObject data = new JSONObject(message);
                    SDKHandler.getInstance()._activity.wancmssdkmanager.showPay(SDKHandler.getInstance()._activity,
                            data.getString("roleid"),
                            data.getString("money"),
                            data.getString("serverid"),
                            data.getString("productname"),
                            data.getString("productdesc"),
                            data.getString("attach"),
                            new OnPaymentListener() {
                                @Override
                                public void paymentSuccess(PaymentCallbackInfo arg0) {
                                    Log.e(TAG, "pay suss");
                                }

                                @Override
                                public void paymentError(PaymentErrorMsg arg0) {
                                    Log.e(TAG, "pay fail");
                                }});
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void startLauncher() {
        // If initialize fails only a toast is shown and no content view is set. On success
        // frameLayout has to be assigned before showLoadingView, which adds the splash to it.
        if(!_nativeAndroid.initialize(GameConfig.GameUrl)) {
            Toast.makeText(_activity, "Initialize native failed.", Toast.LENGTH_LONG).show();
        } else {
            _activity.frameLayout = _nativeAndroid.getRootFrameLayout();
            _activity.setContentView(_activity.frameLayout);
            _activity.showLoadingView();
        }
    }
    //发送给JS消息
    private void sendToJs(Map<String, Object> eventData) {
        // A null map is sent as an empty string; otherwise JS gets one JSON object, e.g.
        // {"callType":"init","appid":"2","sdkcode":0}.
        String jsonstring = "";
        if(eventData != null)
        {
            JSONObject jsonobject = new JSONObject(eventData);
            jsonstring = jsonobject.toString();
        }

        _nativeAndroid.callExternalInterface("callJSNativeFunc", jsonstring);
    }
}
