/*
 * Holds a global ambient flag and a list of listeners. EnterAmbient and ExitAmbient set the flag,
 * then call each registered responder in the order it was added. isAmbient reports the last state
 * set.
 */
package com.elvevo.mm2;

import java.util.LinkedList;
import java.util.List;

public class AmbientManager {

    private static boolean gAmbient = false;
    private static List<AmbientResponder> gList = new LinkedList<AmbientResponder>();

    public static void EnterAmbient()
    {
        gAmbient = true;
        for (AmbientResponder item : gList)
        {
            item.onEnterAmbient();
        }
    }

    public static void ExitAmbient()
    {
        gAmbient = false;
        for (AmbientResponder item : gList)
        {
            item.onExitAmbient();
        }
    }

    /**
     * The LinkedList allows duplicates, so an object added twice is notified twice. remove takes
     * out only its first occurrence.
     */
    public static void add(AmbientResponder obj){
        gList.add(obj);
    }

    public static void remove(AmbientResponder obj){
        gList.remove(obj);
    };

    public static boolean isAmbient() {
        return gAmbient;
    }
}
