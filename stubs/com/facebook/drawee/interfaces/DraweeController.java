// Stand-in for Fresco DraweeController: what a drawee view shows.
package com.facebook.drawee.interfaces;

/**
 * Declares no methods, unlike Fresco's.
 */
public interface DraweeController {
}
