/*
 * Reports a boolean state change to a listener; what the state means is left to the implementer.
 */
package com.teltario.photoframe.picker;

public interface Callback
{
    
    void onStateChanged(boolean state);
}
