/*
 * Connects a game's plugin layer to the UC game SDK for initialization, login, payment, user
 * center, the floating button and shutdown. onInitialize stores the host activity in the static
 * context, builds game parameters from metadata and starts the SDK, whose callback then creates
 * the floating button. Every later SDK call uses that context, so onInitialize must run first.
 * Login and payment outcomes go back through onLoginResult and onPayResult with SPR_ codes.
 * Shutdown goes through the static _final, which the isDestroy flag limits to one run per process.
 */
package com.zendalor.plugins;

import android.app.Activity;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.zendalor.orochi.lib.OrochiActivity;
import com.zendalor.orochi.lib.SPPlugin;

import java.util.Hashtable;

public class UCPlugin extends SPPlugin {

	/**
	 * Set only in onInitialize and shared by every SDK call, including the static _final.
	 */
	public static Activity context;

	/**
	 * Static, so once any instance has exited the SDK, later _final calls from any instance do
	 * nothing.
	 */
	private static boolean isDestroy = false;
	/**
	 * Set on the first successful login and never cleared.
	 */
	private boolean loginSuccess = false;

	// 设置日志的DebugMode开关，true,显示日志。如果项目已发布需要设置为false
	private boolean DEBUG = false;

	/**
	 * A null closer only finalizes the SDK.
	 */
	public static void OnSpFinal(Runnable closer) {
		UCPlugin._final();
		if (closer != null) {
			closer.run();
		}
	}

	/**
	 * Creation finishes later in the callback, which only logs the result; exceptions are printed
	 * and not rethrown.
	 */
	public void initFlowButton() {
		Log.e("Orochi", "initFlowButton...");

		try {
			UCGameSDK.defaultSDK().createFloatButton(context,
					new UCCallbackListener<String>() {
						@Override
						public void callback(int statuscode, String data) {
							// -700: float button created, -701: creation failed
							if (statuscode == -700) {
								Log.e("Orochi", "createFloatButton ok");
							} else if (statuscode == -701) {
								Log.e("Orochi", "createFloatButton failed");
							}
						}
					});
		} catch (UCCallbackListenerNullException e2) {
			e2.printStackTrace();
		} catch (UCFloatButtonCreateException e2) {
			e2.printStackTrace();
		}
	}

	@Override
	public boolean onInitialize() {
		context = OrochiActivity.mActivity;

		try {
			GameParamInfo gpi = new GameParamInfo();
			gpi.setCpId(getMetaInt("cpId"));
			gpi.setGameId(getMetaInt("gameId"));
			gpi.setServerId(getMetaInt("serverId"));

			UCGameSDK.defaultSDK().setOrientation(UCOrientation.LANDSCAPE);

			// Log level DEBUG is fixed, while the separate debug flag comes from DEBUG, which is
			// false.
			UCGameSDK.defaultSDK().initSDK(context, UCLogLevel.DEBUG, DEBUG,
					gpi, new UCCallbackListener<String>() {
						public void callback(int code, String msg) {
							Log.e("Orochi", "UCGameSDK初始化接口返回数据 msg:" + msg
									+ ",code:" + code + ",debug:" + DEBUG + "\n");
							// Runs on every init callback, whatever the code.
							initFlowButton();
							switch (code) {
							case -100:
								// init failed, try again
								onInitialize();
								break;
							}
						}
					});
		} catch (UCCallbackListenerNullException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even when setup threw, since exceptions are only printed.
		return true;
	}

	public static void _final() {
		Log.e("Orochi", "UC sdk onFinalize");
		// 游戏退出相关代码
		// exit game sdk
		if (!isDestroy && context != null) {
			UCGameSDK
					.defaultSDK()
					.destoryFloatButton(context);
			UCGameSDK.defaultSDK().exitSDK();
			// Set only inside the branch, so a call made while context was null leaves a later
			// exit possible.
			isDestroy = true;
		}
	}

	@Override
	public void onFinalize() {
		UCPlugin._final();
	}

	@Override
	public void config(Hashtable<String, String> info) {
	}

	@Override
	public void pay(Hashtable<String, String> info) {
		// 支付购买相关代码
		try {
			// Missing keys give null; a null ext is passed on as the custom info.
			String ext = info.get("ext");
			String price = info.get("price");
			String serverId = info.get("serverId");

			PaymentInfo pInfo = new PaymentInfo();
			pInfo.setAllowContinuousPay(true);
			pInfo.setCustomInfo(ext);
			// A missing or non-numeric serverId or price throws here and is reported as SPR_FAILED
			// with the exception message.
			pInfo.setServerId(Integer.parseInt(serverId));
			// For example, price "6" becomes an amount of 6.0.
			pInfo.setAmount(Float.parseFloat(price));

			UCGameSDK.defaultSDK().pay(context, pInfo,
					new UCCallbackListener<OrderInfo>() {

						// Pay results reported are SPR_SUCCESS, SPR_FAILED, and SPR_CANCEL for the user
						// leaving the payment screen. A code of 0 with a null orderInfo reports
						// nothing.
						public void callback(int statusCode, OrderInfo orderInfo) {
							// Each callback builds a new empty table, and only the success path
							// adds orderId.
							Hashtable<String, String> data = new Hashtable<String, String>();
							if (statusCode == -10) {
								onPayResult(SPR_FAILED, "", data);
							} else if (statusCode == 0) {
								if (orderInfo != null) {
									String orderid = orderInfo.getOrderId();
									data.put("orderId", orderid);
									onPayResult(SPR_SUCCESS, "", data);
								}
							} else if (statusCode == -500) {
								Log.e("Orochi", "用户退出充值界面");
								onPayResult(SPR_CANCEL, "", data);
							} else {
								Log.e("Orochi", "未知错误：" + statusCode);
								onPayResult(SPR_FAILED, "", data);
							}

						}
					});
		} catch (Exception ex) {
			// Catches both parse failures and exceptions thrown by the SDK pay call.
			Hashtable<String, String> data = new Hashtable<String, String>();
			onPayResult(SPR_FAILED, ex.getMessage(), data);
			Log.e("Orochi", "未知Exception：" + ex.getMessage());
		}
	}

	@Override
	public void openBBS(Hashtable<String, String> info) {
		try {
			// The user center result is ignored and a null-listener exception is swallowed
			// silently.
			UCGameSDK.defaultSDK().enterUserCenter(context,
					new UCCallbackListener<String>() {

						@Override
						public void callback(int code, String arg1) {
						}
					});
		} catch (UCCallbackListenerNullException e) {
		}
	}

	@Override
	public void callFunc(Hashtable<String, String> info) {
		String func = info.get("func");
		// Any other func value, or a missing one, does nothing.
		if (func != null && func.equals("ShowFlowButton")) {
			// A missing x or y throws out of callFunc because nothing here catches it.
			final double x = Double.parseDouble(info.get("x"));
			final double y = Double.parseDouble(info.get("y"));
			// Only "true", in any case, gives true; a missing value gives false.
			final boolean visible = Boolean.parseBoolean(info.get("visible"));
			Log.e("Orochi", "ShowFlowButton:" + x + ", " + y + ", " + visible);
			// Posted to the activity's handler, so the button is shown on that handler's thread.
			OrochiActivity.mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						UCGameSDK.defaultSDK().showFloatButton(context, x, y,
								visible);
					} catch (UCCallbackListenerNullException e) {
						e.printStackTrace();
					}
				}
			});
		}

	}

	@Override
	public void setDebugMode(boolean mode) {

	}

	@Override
	public String getName() {
		return "UC";
	}

	@Override
	public String getVersion() {
		return "3.1.2";
	}

	@Override
	public void login(Hashtable<String, String> info) {
		// The listener and the SDK login call are both created inside the posted task.
		OrochiActivity.mHandler.post(new Runnable() {

			@Override
			public void run() {
				UCCallbackListener<String> loginCallbackListener = new UCCallbackListener<String>() {
					public void callback(int code, String msg) {
						if (code == 0) {
							loginSuccess = true;
							Hashtable<String, String> data = new Hashtable<String, String>();
							// The session id is read from the SDK at the moment of success.
							data.put("sid", UCGameSDK.defaultSDK().getSid());
							onLoginResult(SPR_SUCCESS, "", data);
						} else if (code == -600) {
							// report the failure only if no login has succeeded yet
							if (!loginSuccess) {
								Hashtable<String, String> data = new Hashtable<String, String>();
								onLoginResult(SPR_FAILED, "", data);
							}
						}
					}
				};
				try {
					UCGameSDK.defaultSDK().login(context, loginCallbackListener);
				} catch (UCCallbackListenerNullException ex) {
					ex.printStackTrace();
				}
			}
		});

	}

}
