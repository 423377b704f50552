// Stand-in for the UC game SDK, which is not to be had here: see UCGameSDK.
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
	void callback(int code, T data);
}
