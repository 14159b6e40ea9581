package com.lk.sdk;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import vn.tormerex.game.sdk.SohaSDK;

/**
 * The game's launcher activity: the engine's activity, with the SDK that PlatformState uses.
 */
public class MainActivity extends UnityPlayerActivity {

	public static SohaSDK mSohaSDK = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set only after super.onCreate. It stays null until an activity is created, and each new
		// activity replaces it.
		mSohaSDK = new SohaSDK(this);
	}
}
