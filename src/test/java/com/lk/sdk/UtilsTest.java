/*
 * Robolectric tests for Utils: its environment checks, MD5, encrypt and decrypt, install id and
 * Wi-Fi state. The check helper gives Utils.check a callback that queues the JSON result and waits
 * for it. Except for CHECK_SERVER, it then requires the game's newest message to be onCheckFinish,
 * with that same text, on the object named in unity_init. Shadows of the package manager, activity
 * manager, connectivity manager and activity supply the device state each check reads.
 */
package com.lk.sdk;

import static com.lk.sdk.PlatformStateTest.gameMessages;
import static com.lk.sdk.PlatformStateTest.md5Hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private static final int CHECK_SERVER = -1161903906;
	private static final int CHECK_APPINFO = 1;
	private static final int CHECK_PROCESS = 2;
	private static final int CHECK_ROOT = 3;
	private static final int CHECK_DLL = 4;
	private static final int CHECK_STARTER = 5;

	private MainActivity activity;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Names the receiving object Checks, the prefix every expected onCheckFinish message
		// carries.
		new Utils().unity_init("Checks");
	}

	/** Runs a check and returns its result, after checking that the game received the same (CHECK_SERVER excepted). */
	private JSONObject check(Context context, int action, String ext) throws Exception {
		BlockingQueue<String> results = new ArrayBlockingQueue<String>(1);
		Utils.check(context, action, ext, results::add);
		// Waits up to 20 seconds, so the result may be delivered after check returns.
		String result = results.poll(20, TimeUnit.SECONDS);
		if (action != CHECK_SERVER) {
			assertEquals("Checks.onCheckFinish(" + result + ")", gameMessages().get(gameMessages().size() - 1));
		}
		return new JSONObject(result);
	}

	@Test
	public void serverCheckDescribesTheDeviceFullyOnlyWithoutExt() throws Exception {
		// With a null ext the result has devicetype, signature and product; with any ext, here
		// "ext", those are left out but model stays.
		JSONObject full = check(activity, CHECK_SERVER, null);
		assertTrue(full.has("devicetype"));
		assertTrue(full.has("signature"));
		assertTrue(full.has("product"));
		// installid must equal what Utils.id returns for the same context.
		assertEquals(Utils.id(activity), full.getString("installid"));

		JSONObject brief = check(activity, CHECK_SERVER, "ext");
		assertFalse(brief.has("devicetype"));
		assertFalse(brief.has("signature"));
		assertFalse(brief.has("product"));
		assertTrue(brief.has("model"));
	}

	@Test
	public void appInfoCheckHashesTheApkAndTheSignature() throws Exception {
		// Installs a signature built from hex text on the package info the shadow reports, so the
		// check has exactly these bytes to hash.
		Signature signature = new Signature("0a1b2c3d");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] {signature};
		JSONObject info = check(activity, CHECK_APPINFO, null);
		// apk is the upper-case MD5 hex of the file at the package code path; signature is the MD5
		// hex of the signature's bytes.
		assertEquals(md5Hex(Files.readAllBytes(new File(activity.getPackageCodePath()).toPath())), info.getString("apk"));
		assertEquals(md5Hex(signature.toByteArray()), info.getString("signature"));
	}

	@Test
	public void processCheckListsTasksAndServices() throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.game.other", "com.game.other.Main");
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.tool", "com.tool.Speed");
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// With one task and one service set, app holds each task's top activity as package and
		// class name, and service holds each service's class name.
		shadowOf(am).setTasks(List.of(task));
		shadowOf(am).setServices(List.of(service));

		JSONObject processes = check(activity, CHECK_PROCESS, null);
		JSONArray apps = processes.getJSONArray("app");
		assertEquals(1, apps.length());
		assertEquals("com.game.other", apps.getJSONObject(0).getString("packagename"));
		assertEquals("com.game.other.Main", apps.getJSONObject(0).getString("classname"));
		assertEquals("com.tool.Speed", processes.getJSONArray("service").getJSONObject(0).getString("classname"));
	}

	@Test
	public void rootCheckAnswers() throws Exception {
		// Only the type of root is asserted, not its value.
		assertTrue(check(activity, CHECK_ROOT, null).get("root") instanceof Boolean);
	}

	@Test
	public void dllCheckHashesAFileThatExists() throws Exception {
		File dll = new File(activity.getFilesDir(), "libgame.so");
		// The file holds "abc", so its md5 must be the known MD5 of "abc".
		Files.write(dll.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		JSONObject present = check(activity, CHECK_DLL, dll.getPath()).getJSONObject("dll");
		assertEquals(dll.getPath(), present.getString("name"));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", present.getString("md5"));

		// A path that doesn't exist still yields a dll object, but one without md5.
		JSONObject missing = check(activity, CHECK_DLL, dll.getPath() + ".missing").getJSONObject("dll");
		assertFalse(missing.has("md5"));
	}

	@Test
	public void starterCheckNamesTheCallerAndUnityCheckUsesTheCurrentActivity() throws Exception {
		// The starter check reports the activity that started this one, set here on the shadow.
		shadowOf(activity).setCallingActivity(new ComponentName("com.launcher", "com.launcher.Home"));
		JSONObject starter = check(activity, CHECK_STARTER, null);
		assertEquals("com.launcher", starter.getString("packagename"));
		assertEquals("com.launcher.Home", starter.getString("classname"));

		// unity_check takes no context; this line requires the stub activity to have set
		// currentActivity, and the answer below is checked against it.
		assertEquals(activity, UnityPlayer.currentActivity);
		int before = gameMessages().size();
		new Utils().unity_check(CHECK_STARTER, null);
		// Polls in 100 ms steps for up to 20 seconds; the answer must then equal the direct
		// check's JSON text.
		for (int i = 0; i < 200 && gameMessages().size() == before; i++) {
			Thread.sleep(100);
		}
		assertEquals("Checks.onCheckFinish(" + starter + ")", gameMessages().get(before));
	}

	@Test
	public void md5AndDesAndInstallId() throws Exception {
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.MD5("abc"));

		byte[] data = "order:42".getBytes(StandardCharsets.UTF_8);
		byte[] key = "12345678".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = Utils.encrypt(key, data);
		assertArrayEquals(data, Utils.decrypt(key, sealed));
		// Decrypting with a different key gives null rather than throwing.
		assertNull(Utils.decrypt("87654321".getBytes(StandardCharsets.UTF_8), sealed));

		// sID caches the install id; clearing it by reflection makes the next Utils.id bypass the
		// cache, and the id must then be stable across calls and equal the content of the
		// INSTALLATION file in filesDir.
		Field cached = Utils.class.getDeclaredField("sID");
		cached.setAccessible(true);
		cached.set(null, null);
		String id = Utils.id(activity);
		assertEquals(id, Utils.id(activity));
		assertEquals(id, new String(Files.readAllBytes(new File(activity.getFilesDir(), "INSTALLATION").toPath())));
	}

	@Test
	public void wifiStateFollowsAConnectedWifiNetwork() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing all networks first leaves only the network set next; a connected mobile network
		// must give false and a connected Wi-Fi network true.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(Utils.checkWifiState(activity));

		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utils.checkWifiState(activity));
	}
}
