// Stand-in for the game engine's message call: the engine is not rebuilt here. It prints what it
// receives, so a run shows it.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
