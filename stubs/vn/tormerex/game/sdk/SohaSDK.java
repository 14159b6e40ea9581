// Stand-in for the sign-in and payment SDK: no service is reached. Sign-in succeeds unless a test refuses it;
// a payment is unpaid unless a test's own call approves payments.
package vn.tormerex.game.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SohaSDK {

	private static final String TAG = "SohaSDK";

	public static final String USER_ID = "stand-in-user";

	private boolean mSignInRefused = false;
	private boolean mPaymentsApproved = false;
	private String mServerId;
	private String mRoleId;
	private final List<String> mFinishedOrders = new ArrayList<String>();

	public SohaSDK(Activity activity) {
	}

	public void refuseSignIn(boolean refused) {
		mSignInRefused = refused;
	}

	public void approvePayments(boolean approved) {
		mPaymentsApproved = approved;
	}

	public void login(DialogLogin.OnLoginListener listener) {
		if (mSignInRefused) {
			listener.onLoginFailed();
		} else {
			listener.onLoginSuccessful(USER_ID, UUID.randomUUID().toString());
		}
	}

	public void logout(DialogLogin.OnLogoutListener listener) {
		listener.onLogoutSuccessful();
	}

	public void pay(DialogPayment.OnPayServerSideListener listener) {
		if (mPaymentsApproved) {
			listener.onPaySuccessful(UUID.randomUUID().toString(), new DialogPayment.OnTransactInGameListener() {
				@Override
				public void onFinished(String orderId) {
					Log.d(TAG, "order finished: " + orderId);
					mFinishedOrders.add(orderId);
				}
			});
		} else {
			listener.onPayFailed();
		}
		listener.onDismissDialog();
	}

	public void setUserConfig(String serverId, String roleId) {
		mServerId = serverId;
		mRoleId = roleId;
	}

	public String getServerId() {
		return mServerId;
	}

	public String getRoleId() {
		return mRoleId;
	}

	public List<String> getFinishedOrders() {
		return mFinishedOrders;
	}

	public static void showMysohaButton(Activity activity) {
	}
}
