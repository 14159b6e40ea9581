// Stand-in for the sign-in SDK's login dialog: only the listeners that the game's code implements.
package vn.tormerex.game.sdk;

public class DialogLogin {

	public interface OnLoginListener {
		void onLoginSuccessful(String userId, String accessToken);

		void onLoginFailed();
	}

	public interface OnLogoutListener {
		void onLogoutSuccessful();
	}
}
