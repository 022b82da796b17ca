/*
 * Runs the game inside an Egret native runtime in a fullscreen activity that keeps the screen on.
 * onCreate configures the runtime, hands this activity and the runtime to PatchHandler and
 * SDKHandler, and then calls startGame. startGame prepares the patch folder when storage write is
 * already granted, registers the JS callbacks and asks SDKHandler to initialize the runtime, which
 * fills frameLayout and shows the splash. JS later calls closeLoadingView to remove the splash and
 * DownPathFile to start a patch download. Pause and resume are forwarded to the runtime, and a
 * double back press opens the exit dialogs.
 */
package com.fenrono.wgzz;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.wancms.sdk.WancmsSDKManager;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    final private String TAG = "MainActivity";
    private EgretNativeAndroid nativeAndroid;
    //框架容器
    public FrameLayout frameLayout;

    private ImageView imageView;
    /**
     * Obtained in onCreate and dereferenced by SDKHandler for login, pay and role data, so it must
     * be set before any JS callback reaches SDKHandler.
     */
    public WancmsSDKManager wancmssdkmanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before a content view is set, and the content view is
        // only set later in SDKHandler.startLauncher.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏

        nativeAndroid = new EgretNativeAndroid(this);
        nativeAndroid.config.showFPS = false;//显示帧数
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;//清除缓存
        nativeAndroid.config.loadingTimeout = 0;//关闭超时失败

        wancmssdkmanager = WancmsSDKManager.getInstance(this);
        ////初始化框架
        PatchHandler.getInstance().setEgretNativeAndroid(this, nativeAndroid);

        // Both singletons are wired before startGame because getWritePermission reads
        // PatchHandler's activity and startLauncher reads SDKHandler's runtime and activity.
        SDKHandler.getInstance().setNativeLauncher(this, nativeAndroid);
        startGame();
    }

    /**
     * Patch setup runs only when the write permission is already granted; without it preloadPath
     * is not set and no patch folder is touched. In both cases the JS callbacks are registered
     * before the runtime is initialized.
     */
    private void startGame() {
        if (PatchHandler.getInstance().getWritePermission()) {
            // 设置补丁根路径
            nativeAndroid.config.preloadPath = GameConfig.PreloadPath;
            //第一次安装，删除网址补丁信息
            SharedPreferences wkdSharedPreferences = getSharedPreferences("SHARE_APP_TAG", MODE_PRIVATE);
            // The flag defaults to true, so the first launch after install or after app data is
            // cleared wipes the patch folder for the current GameUrl and stores false; later
            // launches keep downloaded patches.
            boolean isFirstInstall = wkdSharedPreferences.getBoolean("isFirstInstall", true);
            if(isFirstInstall){
                PatchHandler.getInstance().deletePatch();
                wkdSharedPreferences.edit().putBoolean("isFirstInstall", false).commit();
            }
        }
        setExternalInterfaces();
        //启动游戏
        SDKHandler.getInstance().startLauncher();
    }


    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }


    @Override
    protected void onResume() {
        // Each resume schedules the SDK floating view 1000 ms later on the main thread, passing
        // SDKHandler's logout listener so a logout from that view is reported to JS.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                //execute the task 悬浮窗
                wancmssdkmanager.showFloatView(SDKHandler.getInstance().onlogoutlistener);
            }
        }, 1000);

        super.onResume();
        nativeAndroid.resume();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        wancmssdkmanager.ReStartServer();
    }

    /**
     * Time of the last back press that showed the hint; 0 means none yet, so the first press
     * always shows it.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A second press within 2000 ms of the hint opens both the game's confirm dialog and the
        // SDK dialog; presses at t and t+1500 take that path, while t and t+2500 just show the
        // hint again and restart the window. Returning true consumes the key, so the activity is
        // never finished directly here.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 首次提示
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else { // 点两次
                SDKHandler.getInstance().exit();
                wancmssdkmanager.showdialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers the names JS can call; closeLoadingView and DownPathFile drive the splash and the
     * patch download, while the names starting with @ only print runtime state and errors.
     */
    private void setExternalInterfaces() {
        nativeAndroid.setExternalInterface("closeLoadingView", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                hideLoadingView();
            }
        });
        nativeAndroid.setExternalInterface("DownPathFile", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is the patch config JSON; PatchHandler answers through
                // patchDownProgress and patchDownComplete.
                PatchHandler.getInstance().downloadPatch(message);
            }
        });

        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //根据功能所需，添加逻辑
                System.out.println("Demogame OnState：" + message);
            }
        });

        nativeAndroid.setExternalInterface("@egretGameStarted", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                //根据功能所需，添加逻辑
                System.out.println("Demogame EgretGameStarted：" + message);
            }
        });

        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                System.out.println("Demogame OnError：" + message);
            }
        });

        nativeAndroid.setExternalInterface("@egretCustomGameStarted", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                System.out.println("Demogame EgretCustomGameStarted：" + message);
            }
        });

        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                System.out.println("Demogame OnJSError：" + message);
            }
        });

    }

    /*------------------------显示、隐藏启动图logo----------------------------*/
    public void showLoadingView() {

        // 显示Loading
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The splash is looked up by name at run time, so it has to exist as drawable/splash in
        // the app resources.
        int splashId = getResources().getIdentifier("splash", "drawable", getPackageName());

        imageView.setImageResource(splashId);
        frameLayout.addView(imageView);

        //显示面板
        new Handler().postDelayed(new Runnable() {
            // After 1000 ms the drawable is replaced by splashScreen.jpg from the patch folder if
            // it decodes, else by the packaged asset copy; if neither decodes, the drawable stays.
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(PatchHandler.getInstance().getPreloadDir() + "resource/splashScreen.jpg");
                if (bitmap == null) {
                    try {
                        bitmap = BitmapFactory.decodeStream(getResources().getAssets().open("game/resource/splashScreen.jpg"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
            }
        }, 1000);
    }
    /**
     * 隐藏加载进度界面（建议放在接受到开始实际游戏界面进入消息后调用）
     */
    private void hideLoadingView() {
        // Removes only the splash view; the runtime's own views in frameLayout remain.
        frameLayout.removeView(imageView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
