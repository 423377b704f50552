/*
 * Plain mutable holder pairing an int id with float x and y.
 */
package com.zendalor.orochi.lib;

public class TouchInfo {

	public int mId;  

	public float mX;  

	public float mY;
}
