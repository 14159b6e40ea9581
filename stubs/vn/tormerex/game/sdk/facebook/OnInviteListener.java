// Stand-in for the social SDK's invite listener, as the game's code implements it.
package vn.tormerex.game.sdk.facebook;

public interface OnInviteListener {
	void onFail(String reason);

	void onException(Throwable throwable);

	void onComplete(int countInviteSuccess);

	void onCancel();
}
