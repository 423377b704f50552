// Stand-in for the UC game SDK: a sign-in and billing service that is not to be had here.
package cn.uc.gamesdk;

import android.app.Activity;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UC game SDK. It shows no screens: each call answers at once, on the caller's
 * thread, with the codes that UCPlugin reads, and is recorded in {@link #calls}. The user signs
 * in unless a test's own call says otherwise, and never pays unless a test's own call says so.
 */
public class UCGameSDK {
	private static final UCGameSDK SDK = new UCGameSDK();

	/** Each call, in order. */
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	private boolean initialized = false;
	private boolean userSignsIn = true;
	private boolean userPays = false;
	private String sid = null;
	private int orders = 0;

	public static UCGameSDK defaultSDK() {
		return SDK;
	}

	/** For a test's own call: whether the user finishes the sign-in window (else it is closed, -600). */
	public void setUserSignsIn(boolean signsIn) {
		userSignsIn = signsIn;
	}

	/** For a test's own call: whether the user pays (else leaves the payment screen, -500). */
	public void setUserPays(boolean pays) {
		userPays = pays;
	}

	public void setOrientation(UCOrientation orientation) {
		calls.add("setOrientation " + orientation);
	}

	public void initSDK(Activity activity, UCLogLevel level, boolean debug, GameParamInfo info,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		calls.add("initSDK " + info);
		initialized = true;
		listener.callback(0, "init ok");
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		check(listener);
		if (!initialized)
			throw new UCFloatButtonCreateException();
		calls.add("createFloatButton");
		listener.callback(-700, "created");
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible)
			throws UCCallbackListenerNullException {
		calls.add("showFloatButton " + x + "," + y + "," + visible);
	}

	public void destoryFloatButton(Activity activity) {
		calls.add("destoryFloatButton");
	}

	public void exitSDK() {
		calls.add("exitSDK");
		initialized = false;
	}

	public void enterUserCenter(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		calls.add("enterUserCenter");
		listener.callback(0, "closed");
	}

	public void login(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		calls.add("login");
		if (userSignsIn) {
			sid = UUID.randomUUID().toString();
			listener.callback(0, "login ok");
		} else {
			listener.callback(-600, "login window closed");
		}
	}

	public String getSid() {
		return sid;
	}

	/** -10 before initSDK, -2 for an amount that is not positive, else 0 or -500 as the user does. */
	public void pay(Activity activity, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		calls.add("pay " + info);
		if (!initialized)
			listener.callback(-10, null);
		else if (info.getAmount() <= 0)
			listener.callback(-2, null);
		else if (userPays)
			listener.callback(0, new OrderInfo("UC" + (++orders)));
		else
			listener.callback(-500, null);
	}

	private static void check(Object listener) throws UCCallbackListenerNullException {
		if (listener == null)
			throw new UCCallbackListenerNullException();
	}
}
