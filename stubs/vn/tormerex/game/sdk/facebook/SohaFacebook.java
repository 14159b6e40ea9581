// Stand-in for the social SDK: it publishes nothing, logs what it was given and answers that it is done.
package vn.tormerex.game.sdk.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.UUID;

public class SohaFacebook {

	private static final String TAG = "SohaFacebook";

	public interface OnPublishListener {
		void onFail(String reason);

		void onException(Throwable throwable);

		void onRunning();

		void onComplete(String id);
	}

	public static SohaFacebook getInstance(Activity activity) {
		return new SohaFacebook();
	}

	public void shareText(Activity activity, String content, OnPublishListener listener) {
		publish("text: " + content, listener);
	}

	public void sharePhoto(Activity activity, Bitmap photo, String caption, OnPublishListener listener) {
		publish("photo " + photo.getWidth() + "x" + photo.getHeight() + ": " + caption, listener);
	}

	public void shareScreenshot(Activity activity, String content, OnPublishListener listener) {
		publish("screenshot: " + content, listener);
	}

	public void inviteFriends(OnInviteListener listener) {
		Log.d(TAG, "invite friends");
		listener.onComplete(0);
	}

	private void publish(String what, OnPublishListener listener) {
		Log.d(TAG, "share " + what);
		listener.onComplete(UUID.randomUUID().toString());
	}
}
