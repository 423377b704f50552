// Stand-in for the UC game SDK, which is not to be had here: see UCGameSDK.
package cn.uc.gamesdk;

/** Thrown when a call is given no listener. */
public class UCCallbackListenerNullException extends Exception {
}
