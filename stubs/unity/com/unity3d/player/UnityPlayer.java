package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer, which hosts this library in the game. It prints each
 * message the library sends to the game on one line. Compiled with the library, left out of its jar.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        System.out.println("UnitySendMessage " + objectName + " " + methodName + " " + message);
    }
}
