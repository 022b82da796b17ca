/*
 * Holds constants shared by the launcher: the game name, the app id sent back to JS on init, the
 * page the runtime loads, the patch root, the base URL patch files are fetched from and the
 * permission checked.
 */
package com.fenrono.wgzz;

import android.Manifest;

public class GameConfig {
    public final static String GameName = "d427";
    public final static String Appid = "2";
    //游戏网址
    public final static String GameUrl = "http://cdn.game.example/publish/d427/index.html?pf=JuMao&pfid=220&lzGameId=220&isDebug=false";
    /**
     * Root folder; PatchHandler.getPreloadDir appends a folder derived from GameUrl to it.
     */
    public final static String PreloadPath = "/sdcard/egretGame/d427/";
    //资源网址
    public final static String ResUrl = "http://cdn.game.example/publish/d427/";

    //要申请的权限(写权限)
    public static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
}
