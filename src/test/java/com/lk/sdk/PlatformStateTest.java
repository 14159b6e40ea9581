/*
 * Robolectric tests that start MainActivity, init the PlatformState singleton and call it as the
 * game's scripts would, then read what the game received from the lines the UnityPlayer stub logs
 * under its tag. The activity's SohaSDK is reached through MainActivity.mSohaSDK, so a test can
 * refuse sign-in or approve payments first and afterwards inspect the server, role and finished
 * orders it recorded.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vn.tormerex.game.sdk.SohaSDK;

@RunWith(RobolectricTestRunner.class)
public class PlatformStateTest {

	private MainActivity activity;
	private PlatformState platform;
	private SohaSDK sdk;

	@Before
	public void startGame() {
		// setup() runs onCreate, which assigns MainActivity.mSohaSDK, so the field is read only
		// after this line.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		sdk = MainActivity.mSohaSDK;
		platform = PlatformState.getInstance();
		// Every test therefore starts with onInitFinish as message 0, and its own messages begin
		// at index 1.
		platform.init();
	}

	/** What the game received, one "object.callback(message)" a line, in order. */
	static List<String> gameMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	static String md5Hex(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	@Test
	public void initTellsTheGame() {
		assertEquals(List.of("LKPlatform.onInitFinish()"), gameMessages());
	}

	@Test
	public void loginSendsTheUserOrTheRefusal() throws Exception {
		platform.login();
		String login = gameMessages().get(1);
		// Strips the prefix and the closing parenthesis, leaving the JSON that onLoginFinish
		// built.
		JSONObject user = new JSONObject(login.substring("LKPlatform.onLoginFinish(".length(), login.length() - 1));
		assertEquals(SohaSDK.USER_ID, user.getString("userId"));
		assertTrue(user.getString("accessToken").length() > 0);

		sdk.refuseSignIn(true);
		platform.login();
		assertEquals("LKPlatform.onLoginFailed()", gameMessages().get(2));
	}

	@Test
	public void enterGameKeepsServerAndRoleOnlyWithARoleId() {
		// JSON without roleId must leave the SDK's server and role unset, even though a server id
		// is passed.
		platform.enterGame("8", "{\"name\":\"x\"}");
		assertNull(sdk.getServerId());
		assertNull(sdk.getRoleId());

		platform.enterGame("7", "{\"roleId\":\"42\"}");
		assertEquals("7", sdk.getServerId());
		assertEquals("42", sdk.getRoleId());
	}

	@Test
	public void logoutTellsTheGameThenSignsInAgain() {
		platform.logout();
		List<String> messages = gameMessages();
		// Three messages: init, logout, and a login that logout starts without the test calling
		// login.
		assertEquals(3, messages.size());
		assertEquals("LKPlatform.onLogoutFinish()", messages.get(1));
		assertTrue(messages.get(2).startsWith("LKPlatform.onLoginFinish("));
	}

	@Test
	public void unpaidPaymentFails() {
		platform.pay("100", "3:x:alice");
		assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("LKPlatform.onInitFinish()", "LKPlatform.onPayFailed()"), gameMessages());
	}

	@Test
	public void paidPaymentIsSignedToTheServerAndFinishedInTheGame() throws Exception {
		Properties config = new Properties();
		try (InputStream in = activity.getAssets().open("lk_config.properties")) {
			config.load(in);
		}
		URL url = new URL(config.getProperty("PAY_FINISH_REQUEST_URL"));
		BlockingQueue<String> bodies = new ArrayBlockingQueue<String>(1);
		// Listens on the loopback address at the configured URL's port and path and answers code
		// 1; the queue holds one body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "{\"code\":1}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			sdk.approvePayments(true);
			platform.pay("100", "3:x:alice");
			assertEquals("Nạp thành công", ShadowToast.getTextOfLatestToast());
			assertEquals("LKPlatform.onPayFinish(SUCCESS)", gameMessages().get(1));

			// Waits up to ten seconds; on a timeout body is null, and the next line throws instead
			// of failing an assertion.
			String body = bodies.poll(10, TimeUnit.SECONDS);
			assertTrue(body.startsWith("data="));
			String data = URLDecoder.decode(body.substring("data=".length()), "UTF-8");
			// The form value is URL-decoded and then MIME Base64 decoded, which skips line breaks
			// in the encoded text.
			JSONObject json = new JSONObject(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
			String orderId = json.getString("orderidClient");
			assertEquals("alice", json.getString("userName"));
			assertEquals("3", json.getString("gatewayId"));
			assertEquals("100", json.getString("chargeMoney"));
			// The expected sign is the upper-case MD5 hex of userName, orderidClient, gatewayId
			// and chargeMoney joined in that order, then sign.key; customInfo "3:x:alice" gives
			// gateway 3 and its last part as the user.
			String signed = "alice" + orderId + "3" + "100" + config.getProperty("sign.key");
			assertEquals(md5Hex(signed.getBytes(StandardCharsets.UTF_8)), json.getString("sign"));

			assertTrue(sdk.getFinishedOrders().isEmpty());
			// Finishing the order runs on the main looper and only once the looper is idled; three
			// seconds of looper time is enough.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(List.of(orderId), sdk.getFinishedOrders());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sharesSucceedAndInviteCompletes() {
		platform.fackbookShareText("hello");
		platform.fackbookShareImage();
		platform.facebookShareScreenshot("level 3");
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		// Log entry 1 is the image share, whose bitmap must be 48 by 48 pixels.
		assertTrue(ShadowLog.getLogsForTag("SohaFacebook").get(1).msg.startsWith("share photo 48x48"));

		platform.facebookInviteFriends();
		// Inviting must log its completion as the last line under PlatformState.TAG.
		assertEquals("inviteFriends onComplete !", ShadowLog.getLogsForTag(PlatformState.TAG).get(
				ShadowLog.getLogsForTag(PlatformState.TAG).size() - 1).msg);
	}
}
