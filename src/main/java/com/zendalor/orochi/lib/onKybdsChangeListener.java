/*
 * Listener receiving keyboard state changes; the byte constants below widen to the int argument.
 */
package com.zendalor.orochi.lib;

public interface onKybdsChangeListener {
	/* 键盘状态: -1 未初始化, -2 键盘隐藏, -3 键盘显示 */
	public final static byte KEYBOARD_STATE_HIDE = -2;
	public final static byte KEYBOARD_STATE_INIT = -1;
	public final static byte KEYBOARD_STATE_SHOW = -3;
	public void onKeyBoardStateChange(int state);
}
