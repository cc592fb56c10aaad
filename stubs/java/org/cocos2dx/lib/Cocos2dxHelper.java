package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x JavaScript engine's helper (a host that is not part of this
 * project): there is no GL thread here, so a task runs at once on the caller's thread.
 */
public class Cocos2dxHelper {

    public static void runOnGLThread(final Runnable r) {
        r.run();
    }
}
