/*
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt): it holds the game's activity and
 * keeps each UnitySendMessage, in order, where tests and the example read what reached Unity.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message as "object method message". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(gameObject + " " + methodName + " " + message);
    }
}
