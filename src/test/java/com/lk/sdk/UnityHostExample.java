package com.lk.sdk;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the app, and this plays the game's scripts, calling what they call and printing
 * every message the game receives. It asserts nothing. Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void playTheGame() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();

		PlatformState platform = PlatformState.getInstance();
		platform.init();
		platform.login();
		platform.enterGame("7", "{\"roleId\":\"42\"}");
		platform.pay("100", "3:x:alice");
		platform.fackbookShareText("I reached level 3");
		platform.fackbookShareImage();
		platform.facebookShareScreenshot("my castle");
		platform.facebookInviteFriends();
		platform.logout();

		Utils utils = new Utils();
		utils.unity_init("EnvironmentChecks");
		// The same six action codes as UtilsTest. The first is the server check.
		int[] checks = {-1161903906, 1, 2, 3, 4, 5};
		for (int check : checks) {
			// Only action 4 gets an ext, a library path. The others get null.
			utils.unity_check(check, check == 4 ? "/system/lib/libc.so" : null);
		}
		// every check but the server check answers the game, from a thread of its own
		for (int i = 0; i < 100 && checkAnswers() < checks.length - 1; i++) {
			Thread.sleep(100);
		}
		// Printed after at most 100 waits of 100 ms (10 s), whether or not all five answers came.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("game received: " + item.msg);
		}
	}

	/**
	 * Counts onCheckFinish messages sent to any object name.
	 */
	private static int checkAnswers() {
		int answers = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			if (item.msg.contains(".onCheckFinish(")) {
				answers++;
			}
		}
		return answers;
	}
}
