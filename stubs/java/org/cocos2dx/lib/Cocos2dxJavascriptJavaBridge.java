package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x JavaScript engine's bridge (a host that is not part of this
 * project): it prints the script that the game's JavaScript would run.
 */
public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        System.out.println("js: " + value);
        return 0;
    }
}
