/*
 * Stand-in for the game engine's launcher interface (the engine cannot be had here): what a named
 * external interface of the game script is.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
