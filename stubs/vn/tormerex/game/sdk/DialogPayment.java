// Stand-in for the payment SDK's dialog: only the listeners that the game's code implements.
package vn.tormerex.game.sdk;

public class DialogPayment {

	public interface OnPayServerSideListener {
		void onPaySuccessful(String orderId, OnTransactInGameListener onTransactInGameListener);

		void onPayFailed();

		void onDismissDialog();
	}

	public interface OnTransactInGameListener {
		void onFinished(String orderId);
	}
}
