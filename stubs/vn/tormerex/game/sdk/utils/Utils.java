// Stand-in for the SDK's utilities: only the toast that the game's code shows.
package vn.tormerex.game.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class Utils {

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
