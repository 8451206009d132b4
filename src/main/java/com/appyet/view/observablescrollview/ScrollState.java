/*
 * STOP is the starting value, and ObservableRecyclerView also returns to it at each finger-down.
 */
package com.appyet.view.observablescrollview;

/** Which way the user's finger last moved the list. */
public enum ScrollState {
    STOP, UP, DOWN
}
