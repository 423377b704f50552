// Stand-in for the UC game SDK, which is not to be had here: see UCGameSDK.
package cn.uc.gamesdk;

/** Thrown when the float button is asked for before the SDK is initialised. */
public class UCFloatButtonCreateException extends Exception {
}
