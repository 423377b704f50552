// Stand-in for the UC game SDK, which is not to be had here: see UCGameSDK.
package cn.uc.gamesdk.info;

public class OrderInfo {
	private final String orderId;

	public OrderInfo(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}
}
