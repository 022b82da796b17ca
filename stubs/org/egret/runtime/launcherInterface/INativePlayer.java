// Stand-in for the Egret Native runtime (not on any registry): only what this launcher uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    //游戏JS调用原生的接口
    interface INativeInterface {
        void callback(String message);
    }
}
