// Stand-in for the Egret Native runtime (not on any registry). It renders no game: it keeps the
// interfaces that native registers, and lets a caller play the game's JavaScript side through
// callFromJs and sentToJs.
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * initialize only checks that the URL parses and makes an empty FrameLayout, where the Egret
 * runtime loads and runs the game from it; callExternalInterface queues into sentToJs rather than
 * reaching game JavaScript, and callFromJs plays the game calling a registered interface.
 */
public class EgretNativeAndroid {
    final private String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();
    //原生发给JS的消息：{接口名, 消息}，按发送顺序
    public final BlockingQueue<String[]> sentToJs = new LinkedBlockingQueue<String[]>();

    private final Activity activity;
    private final Map<String, INativePlayer.INativeInterface> interfaces =
            new ConcurrentHashMap<String, INativePlayer.INativeInterface>();
    private FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
    }

    public boolean initialize(String url) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        Log.d(TAG, "initialize " + url + " preloadPath " + config.preloadPath);
        rootFrameLayout = new FrameLayout(activity);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) {
        sentToJs.add(new String[]{name, message});
    }

    //游戏JS调用已注册的原生接口
    public void callFromJs(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface == null) {
            throw new IllegalArgumentException("no interface " + name);
        }
        nativeInterface.callback(message);
    }
}
