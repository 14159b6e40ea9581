/*
 * Declares, as abstract methods, the calls the game's scripts make into the platform, and gives
 * subclasses protected callbacks that report each outcome. Every callback goes through
 * sendMessage, which hands a callback name and a string message to UnityPlayer.UnitySendMessage,
 * addressed to the object named UNITY_OBJECT.
 */
package com.lk.sdk;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game's scripts call on the platform, and the callbacks that send each result back to the game.
 */
public abstract class BasePlatformState {

	// name of the unity object that receives the callbacks
	public static final String UNITY_OBJECT = "LKPlatform";

	/**
	 * onPayFinish sends name(), so SUCCESS reaches the game as the text SUCCESS.
	 */
	public enum PAY_STATUS {
		SUCCESS
	}

	public abstract void init();

	public abstract void login();

	public abstract void enterGame(String serverId, String json);

	public abstract void logout();

	public abstract void pay(String amount, String customInfo);

	public abstract void fackbookShareText(String content);

	public abstract void fackbookShareLine(String content);

	public abstract void facebookInviteFriends();

	protected void onInitFinish() {
		sendMessage("onInitFinish", "");
	}

	protected void onLoginFinish(String userId, String accessToken) {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
			json.put("accessToken", accessToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendMessage("onLoginFinish", json.toString());
	}

	protected void onLoginFailed() {
		sendMessage("onLoginFailed", "");
	}

	protected void onLogoutFinish() {
		sendMessage("onLogoutFinish", "");
	}

	protected void onPayFinish(PAY_STATUS status) {
		sendMessage("onPayFinish", status.name());
	}

	protected void onPayFailed() {
		sendMessage("onPayFailed", "");
	}

	private void sendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, message);
	}
}
