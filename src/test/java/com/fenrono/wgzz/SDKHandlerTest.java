/*
 * Robolectric tests of the SDK bridge. Each test starts MainActivity, calls native interfaces by
 * name through callFromJs, and checks the replies on sentToJs, the dialogs and toasts shown, and
 * the lines logged under WancmsSDK and SDKHandler. Login and exit are driven by clicking buttons
 * on the latest AlertDialog.
 */
package com.fenrono.wgzz;

import static com.fenrono.wgzz.MainActivityTest.floatView;
import static com.fenrono.wgzz.MainActivityTest.idle;
import static com.fenrono.wgzz.MainActivityTest.logged;
import static com.fenrono.wgzz.MainActivityTest.runtime;
import static com.fenrono.wgzz.MainActivityTest.sent;
import static com.fenrono.wgzz.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDKHandlerTest {
    private MainActivity activity;
    private EgretNativeAndroid runtime;

    @Before
    public void startGame() throws Exception {
        activity = start().get();
        runtime = runtime(activity);
    }

    private JSONObject sentToGame() throws Exception {
        // Every reply to the game goes through the callJSNativeFunc interface with a JSON payload.
        String[] message = sent(runtime);
        assertEquals("callJSNativeFunc", message[0]);
        return new JSONObject(message[1]);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle(0) runs what the click posted to the main looper before the caller checks results.
        idle(0);
    }

    private JSONObject login(String userName) throws Exception {
        runtime.callFromJs("SDKLoginNative", "");
        // The login dialog's view is its EditText, so the name is typed there before the positive
        // button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(userName);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        return sentToGame();
    }

    //缺字段的JSON被捕获，SDK未被调用
    private void assertMissingFieldIsCaught(String name, String json) {
        // Relies on every SDK call logging under WancmsSDK: an unchanged count means the SDK was
        // never reached, and returning normally means no exception left callFromJs.
        int sdkCalls = ShadowLog.getLogsForTag("WancmsSDK").size();
        runtime.callFromJs(name, json);
        assertEquals(sdkCalls, ShadowLog.getLogsForTag("WancmsSDK").size());
    }

    @Test
    public void initAnswersAppid() throws Exception {
        runtime.callFromJs("SDKInitNative", "");
        JSONObject json = sentToGame();
        // Joining the fields in one string checks callType init, appid 2 and sdkcode 0 without
        // depending on the JSON value types.
        assertEquals("init 2 0", json.getString("callType") + " " + json.get("appid") + " " + json.get("sdkcode"));
    }

    @Test
    public void loginSendsUserThenShowsFloatView() throws Exception {
        JSONObject json = login("alice");
        assertEquals("alice", json.getString("username"));
        assertEquals("login", json.getString("callType"));
        assertEquals(0, json.getInt("sdkcode"));
        assertEquals("android", json.getString("os"));
        // 32 characters is the length of a hex MD5 digest.
        assertEquals(32, json.getString("sign").length());
        // The key is spelled RealNameTyPE, with this exact capitalization.
        assertTrue(json.has("logintime") && json.has("RealNameTyPE"));
        assertNotNull(floatView(activity));
    }

    @Test
    public void loginWithoutUserNameFails() throws Exception {
        // A single space is trimmed to an empty name, which the login treats as an error: sdkcode
        // 1 and no username.
        JSONObject json = login(" ");
        assertEquals(1, json.getInt("sdkcode"));
        assertEquals("login", json.getString("callType"));
        assertFalse(json.has("username"));
    }

    @Test
    public void floatViewLogsOut() throws Exception {
        // The float view exists only after one second of looper time, so the test idles before
        // clicking it.
        idle(1);
        floatView(activity).performClick();
        JSONObject json = sentToGame();
        assertEquals("logout", json.getString("callType"));
        assertEquals(0, json.getInt("sdkcode"));
    }

    @Test
    public void exitDialogFinishesOnlyWhenConfirmed() {
        runtime.callFromJs("SDKExitNative", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(dialog).getTitle().toString());
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());
        // The negative button leaves the activity running; only the positive one finishes it.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        runtime.callFromJs("SDKExitNative", "");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roleDataReachesSdkAndMissingFieldIsCaught() {
        runtime.callFromJs("SDKRoleDataNative", "{\"roleId\":\"r1\",\"roleName\":\"hero\",\"roleLevel\":\"10\","
                + "\"serverId\":\"s1\",\"serverName\":\"one\",\"ext\":{\"vip\":2}}");
        // The ext object reaches the SDK unchanged and is printed as its JSON text.
        assertTrue(logged("WancmsSDK", "setRoleDate r1 hero 10 s1 one {\"vip\":2}"));

        assertMissingFieldIsCaught("SDKRoleDataNative", "{\"roleId\":\"r2\"}");
    }

    @Test
    public void payIsUnpaidAndMissingFieldIsCaught() {
        runtime.callFromJs("SDKPayNative", "{\"roleid\":\"r1\",\"money\":\"6\",\"serverid\":\"s1\","
                + "\"productname\":\"gems\",\"productdesc\":\"60 gems\",\"attach\":\"o1\"}");
        assertTrue(logged("WancmsSDK", "showPay r1 6 s1 gems 60 gems o1"));
        // The failed payment is answered by SDKHandler logging "pay fail".
        assertTrue(logged("SDKHandler", "pay fail"));

        assertMissingFieldIsCaught("SDKPayNative", "{\"roleid\":\"r2\"}");
    }

    @Test
    public void backTwiceOpensExitDialog() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and shows a toast without a dialog; a second press with
        // no looper time in between opens the exit dialog and calls showdialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("是否退出游戏?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(logged("WancmsSDK", "showdialog"));
    }
}
