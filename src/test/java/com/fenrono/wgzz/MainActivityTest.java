/*
 * Robolectric tests that run MainActivity through its lifecycle with ActivityController and reach
 * its Egret runtime through the private nativeAndroid field. They check the splash images, the
 * first-install flag, patch cleanup, JS bridge calls, printed runtime events and lifecycle
 * forwarding. The static helpers are imported by PatchHandlerTest and SDKHandlerTest, so changing
 * their behaviour changes those tests too. After each test the preload folder is handed to
 * PatchHandler for deletion, so a patch file from one test cannot affect the next.
 */
package com.fenrono.wgzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

//真实解码图片：不存在的补丁启动图得到 null
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs create, start, postCreate, resume and visible, so each call yields a new, fully
     * started activity.
     */
    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Reflection ties these tests to the field name; if the field is renamed, every test fails
     * with NoSuchFieldException.
     */
    static EgretNativeAndroid runtime(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("nativeAndroid");
        field.setAccessible(true);
        return (EgretNativeAndroid) field.get(activity);
    }

    //下一条原生发给JS的消息
    static String[] sent(EgretNativeAndroid runtime) throws InterruptedException {
        // Blocks up to 10 seconds, so a message produced later, off the test thread, is still
        // caught; nothing arriving in that time fails the test.
        String[] message = runtime.sentToJs.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing sent to JS", message);
        return message;
    }

    static void idle(int seconds) {
        // Advances the main looper's clock and runs posts that fall due in that span; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static View floatView(Activity activity) {
        ArrayList<View> found = new ArrayList<View>();
        // The logout float button is found by its text, because it has no id; the first match is
        // returned, or null if none is shown yet.
        activity.getWindow().getDecorView().findViewsWithText(found, "注销", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean logged(String tag, String message) {
        // Needs an exact match on the whole message under that tag; a partial match does not
        // count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.equals(message)) return true;
        return false;
    }

    @After
    public void deletePreloadFolder() {
        PatchHandler.getInstance().deleteFile(new File(GameConfig.PreloadPath));
    }

    @Test
    public void startShowsRuntimeWithSplashThenSplashScreen() throws Exception {
        MainActivity activity = start().get();

        // With write permission granted, the runtime is configured with the game's preload folder.
        assertEquals(GameConfig.PreloadPath, runtime(activity).config.preloadPath);
        // The first start records that the first install has been handled, so later starts see
        // false.
        assertFalse(activity.getSharedPreferences("SHARE_APP_TAG", Context.MODE_PRIVATE).getBoolean("isFirstInstall", true));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.frameLayout, content.getChildAt(0));
        ImageView splash = (ImageView) activity.frameLayout.getChildAt(0);
        Drawable first = splash.getDrawable();
        // At first the splash shows a 64-wide image; one second of looper time later, a 72-wide
        // bitmap replaces it.
        assertEquals(64, first.getIntrinsicWidth());

        idle(1);
        assertNotSame(first, splash.getDrawable());
        assertEquals(72, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void patchedSplashScreenComesFirst() throws Exception {
        MainActivity activity = start().get();
        // The file is written after start but before the delayed swap runs, so the swap picks up
        // the patched image (10 wide) ahead of the bundled one.
        File patched = new File(PatchHandler.getInstance().getPreloadDir() + "resource/splashScreen.jpg");
        patched.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "jpg", patched);

        idle(1);
        ImageView splash = (ImageView) activity.frameLayout.getChildAt(0);
        assertEquals(10, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void patchIsDeletedOnFirstInstallOnly() throws Exception {
        File patch = new File(PatchHandler.getInstance().getPreloadDir() + "resource/a.json");
        patch.getParentFile().mkdirs();
        // The first start deletes this file. The second start keeps it because the first-install
        // flag is already false. mkdirs runs again because the deletion may have removed the
        // folder too.
        assertTrue(patch.createNewFile());
        start();
        assertFalse(patch.exists());

        patch.getParentFile().mkdirs();
        assertTrue(patch.createNewFile());
        start();
        assertTrue(patch.exists());
    }

    @Test
    public void withoutWritePermissionNoPreloadPathAndNoPatch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Declaring only INTERNET removes write permission, so preloadPath stays null and a patch
        // list ends at once with one patchDownComplete and nothing after it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.INTERNET};
        EgretNativeAndroid runtime = runtime(start().get());
        assertNull(runtime.config.preloadPath);

        runtime.callFromJs("DownPathFile", "{\"resource/a.json\":1}");
        assertEquals("patchDownComplete", sent(runtime)[0]);
        assertNull(runtime.sentToJs.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void closeLoadingViewRemovesSplash() throws Exception {
        MainActivity activity = start().get();
        runtime(activity).callFromJs("closeLoadingView", "");
        assertEquals(0, activity.frameLayout.getChildCount());
    }

    @Test
    public void runtimeEventsArePrinted() throws Exception {
        EgretNativeAndroid runtime = runtime(start().get());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is restored in finally, so a failing call cannot leave later output captured.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        String[] events = {"@onState", "@egretGameStarted", "@onError", "@egretCustomGameStarted", "@onJSError"};
        try {
            for (String event : events) runtime.callFromJs(event, "m");
        } finally {
            System.setOut(out);
        }
        for (String event : events) {
            // For example, "@onState" gives "Demogame OnState：m": the letter after "@" is
            // upper-cased and the rest kept, followed by a full-width colon and the message.
            String line = "Demogame " + Character.toUpperCase(event.charAt(1)) + event.substring(2) + "：m";
            assertTrue(line, printed.toString("UTF-8").contains(line));
        }
    }

    @Test
    public void lifecycleReachesRuntimeAndSdk() throws Exception {
        ActivityController<MainActivity> controller = start();
        assertNull(floatView(controller.get()));
        idle(1);
        assertNotNull(floatView(controller.get()));

        // Clearing the log first ensures lines logged during startup cannot satisfy the checks
        // below; the float view appears only after one second of looper time.
        ShadowLog.clear();
        controller.pause();
        assertTrue(logged("EgretNativeAndroid", "pause"));
        controller.stop().restart();
        assertTrue(logged("WancmsSDK", "ReStartServer"));
        controller.start().resume();
        assertTrue(logged("EgretNativeAndroid", "resume"));
    }
}
