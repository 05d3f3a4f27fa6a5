/*
 * A pair of callbacks that AmbientManager calls on each registered object when ambient mode starts
 * and ends.
 */
package com.elvevo.mm2;

public interface AmbientResponder {

    void onEnterAmbient();
    void onExitAmbient();
}
