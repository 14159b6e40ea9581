/*
 * Bridges the game's platform calls to a login, payment and Facebook SDK, and reports results back
 * through the callbacks inherited from BasePlatformState. init must run first, because it copies
 * the SDK object from MainActivity that every other call uses. Calls that show SDK dialogs are
 * posted to the activity's UI thread. pay stores the amount and custom info, and the
 * payment-success callback later reads them in payFinishRequest to build a signed, Base64-encoded
 * report. That report is posted to a configured server URL on a background thread.
 */
package com.lk.sdk;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import vn.tormerex.game.sdk.DialogLogin;
import vn.tormerex.game.sdk.DialogPayment;
import vn.tormerex.game.sdk.SohaSDK;
import vn.tormerex.game.sdk.facebook.OnInviteListener;
import vn.tormerex.game.sdk.facebook.SohaFacebook;
import vn.tormerex.game.sdk.utils.Utils;
import vn.zenlevan.sg73.R;

public class PlatformState extends BasePlatformState{

	public static final String TAG = "LK_Platform";
	
	/**
	 * Created eagerly when the class loads, so mActivity below is read from UnityPlayer at that
	 * moment and never refreshed.
	 */
	private static final PlatformState _instance = new PlatformState();
	private Activity mActivity = UnityPlayer.currentActivity;
	/**
	 * Stays null until init runs; login, logout, pay and enterGame dereference it.
	 */
	private SohaSDK mSohaSDK = null;
 
	/**
	 * Written by pay and read by payFinishRequest after a successful payment, so a later pay call
	 * overwrites it.
	 */
	private String mAmount ;
	
	/**
	 * Expected to hold colon-separated fields; payFinishRequest reads field 0 as the gateway id
	 * and field 2 as the user name.
	 */
	private String mCustomInfo;
	
	public static PlatformState getInstance(){
		return _instance;
	}
	
	@Override
	public void init() {
		mSohaSDK = MainActivity.mSohaSDK;
		// Completion is reported immediately, because the SDK instance already exists in
		// MainActivity.
		onInitFinish();
	}

	@Override
	public void login() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The login dialog is shown from the UI thread. Its listener forwards the user id
				// and access token to the base class, or reports failure.
				mSohaSDK.login(new DialogLogin.OnLoginListener() {
					
					@Override
					public void onLoginSuccessful(String userId, String accessToken) {
						Log.d(TAG,"userId="+userId);
						onLoginFinish(userId, accessToken);
						SohaSDK.showMysohaButton(mActivity);
					}
					
					@Override
					public void onLoginFailed() {
						Log.d(TAG,"login failed !");
						// Qualified with PlatformState.this so it calls the base-class method
						// rather than this listener's own onLoginFailed.
						PlatformState.this.onLoginFailed();
					}
				});
			}
		});
	 
	}

	@Override
	public void enterGame(String serverId, String json) {
		
		try {
			// json must contain a "roleId" key. Bad JSON or a missing key is printed, and
			// setUserConfig is then skipped for this server.
			JSONObject data = new JSONObject(json);
			String roleId = data.getString("roleId");
			Log.d(TAG,"roleId="+roleId);
			mSohaSDK.setUserConfig(serverId, roleId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void logout() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Call api logout
				mSohaSDK.logout(new DialogLogin.OnLogoutListener() {

					@Override
					public void onLogoutSuccessful() {
						Log.d("stk", "log out success");
						onLogoutFinish();
						// After a successful logout, the login dialog is reopened right away.
						login();
					}
				});
			}
		});
	}

	@Override
	public void pay(String amount, String customInfo) {
		// Stored before posting so the payment listener can find the values when the SDK reports
		// success.
		mAmount = amount;
		mCustomInfo = customInfo;
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mSohaSDK.pay(mOnPayServerSideListener);
			}
		});
		
	}
	
	/**
	 * Shared by every pay call. On success it shows a toast, sends the server report and signals
	 * PAY_STATUS.SUCCESS at once, while the SDK's in-game transaction callback is delayed.
	 */
	DialogPayment.OnPayServerSideListener mOnPayServerSideListener = new DialogPayment.OnPayServerSideListener() {

		@Override
		public void onPaySuccessful( final String orderId, final DialogPayment.OnTransactInGameListener onTransactInGameListener) {
			Utils.toast(mActivity, "Nạp thành công");
			// new Handler() binds to the calling thread's Looper, so this callback must arrive on
			// a Looper thread; onFinished(orderId) runs 3000 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onTransactInGameListener.onFinished(orderId);
				}
			}, 3000);
			
			//支付向游戏服务器发送请求
			Log.d(TAG, "payment success |    orderId="+orderId);
	   		payFinishRequest(orderId);
	   		onPayFinish(PAY_STATUS.SUCCESS);
		}

		@Override
		public void onPayFailed() {
			Utils.toast(mActivity, "Payment failed");
			// Qualified so it reaches the base-class failure callback, not this listener method.
			PlatformState.this.onPayFailed();
		}

		@Override
		public void onDismissDialog() {
			Log.d(TAG,"mOnPayServerSideListener onDismissDialog!");
		}
	};
	 
	/**
	 * Reads PAY_FINISH_REQUEST_URL and sign.key from lk_config.properties in the app assets. If
	 * reading fails, both stay empty strings and the request is still built.
	 */
	private void payFinishRequest(String orderId){
		

		String request_url = "";
		String key = "";
		
		try {
			InputStream in = mActivity.getAssets().open("lk_config.properties");
			Properties prop = new Properties();
			prop.load(in);
			request_url = prop.getProperty("PAY_FINISH_REQUEST_URL");
			key = prop.getProperty("sign.key");
			Log.d(TAG, "payFinishReqeustUrl="+request_url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// For example, customInfo "g1:x:alice" gives userName "alice" and gatewayId "g1".
		String userName = mCustomInfo.split(":")[2];
		String gatewayId = mCustomInfo.split(":")[0];
		String amount = mAmount;
		Log.d(TAG,"userName="+userName);
		
		JSONObject json = new JSONObject();
		try {
			json.put("userName", userName);
			json.put("orderidClient", orderId);
			json.put("gatewayId", gatewayId);
			json.put("chargeMoney", amount);
			// The signature is the MD5 of the fields concatenated in this exact order, with the
			// key last. For user "alice", order "o9", gateway "g1", amount "10", the input is
			// "aliceo9g110" followed by the key. Changing the order breaks the match.
			String sign = com.lk.sdk.Utils.MD5(userName+orderId+gatewayId+amount+key);
			json.put("sign", sign);
			Log.d(TAG,"json="+json);
			
			// The whole JSON text is UTF-8 encoded and then Base64 encoded, and sent as one form
			// field.
			String data = Base64.encodeToString(json.toString().getBytes("utf-8"),Base64.DEFAULT);  
			exePostData(request_url, data);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Network I/O runs on a new thread because Android forbids it on the main thread. The result
	 * is only logged and is never passed back to the caller.
	 */
	private void exePostData(final String requestUrl,final String data) {
		  Thread thread = new Thread(new Runnable() {  
	            public void run(){  
	                // 创建一个HttpPost  
	                HttpPost httpRequest = new HttpPost(requestUrl);  
	                List<NameValuePair> params = new ArrayList<NameValuePair>();  
	                params.add(new BasicNameValuePair("data",data));  
	  
	                // 发送请求并等待响应  
	                try {  
	                    // 设置请求参数项  
	                    httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));  
	                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);  
	                    Log.d(TAG,"==="+httpResponse.getStatusLine().getStatusCode());  
	                    // 看是否请求成功  
	                    if (httpResponse.getStatusLine().getStatusCode() == 200) {  
	                        // 返回信息由实体得到格式为字符串  
	                        String result = EntityUtils.toString(httpResponse  
	                                .getEntity());  
	                        Log.d(TAG,"result="+result);
	                        JSONObject jsObject = new JSONObject(result);
	                        int code = jsObject.getInt("code");
	                        if(code == 1){
	                        	Log.d(TAG,"pay finish request success !");
	                        }else{
	                        	Log.d(TAG,"pay finish request fail !");
	                        }
	                    }  
	                } catch (Exception e) {  
	                	Log.d(TAG,e.toString());
	                }  
	            }  
	        });  
		  thread.start();
	}

	@Override
	public void fackbookShareText(final String content) {
		// Every outcome of the Facebook text share is shown to the user as a short toast; none is
		// reported to the base class.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                //就可以创建以及发送普通文本了
				SohaFacebook sFacebook = SohaFacebook.getInstance(mActivity);
                sFacebook.shareText(mActivity, content, new SohaFacebook.OnPublishListener() {

					@Override
					public void onFail(String reason) {
						Utils.toast(mActivity, "fail:" + reason);
					}

					@Override
					public void onException(Throwable throwable) {
						Utils.toast(mActivity, "exception");
					}

					@Override
					public void onRunning() {
						Utils.toast(mActivity, "running");
					}

					@Override
					public void onComplete(String id) {
						Utils.toast(mActivity, "success");
					}

					 
                });
			}
		});
	}

	@Override
	public void fackbookShareLine(String content) {
		
	}
	
	/**
	 * Shares the app icon drawable with a fixed caption; results are only toasted.
	 */
	public void fackbookShareImage(){
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                //就可以创建将图片发送到facebook了
				SohaFacebook sFacebook = SohaFacebook.getInstance(mActivity);
				
				sFacebook.sharePhoto(mActivity, BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.app_icon), "share image..", new SohaFacebook.OnPublishListener() {

					@Override
					public void onFail(String reason) {
						Utils.toast(mActivity, "fail:" + reason);
					}

					@Override
					public void onException(Throwable throwable) {
						Utils.toast(mActivity, "exception");
					}

					@Override
					public void onRunning() {
						Utils.toast(mActivity, "running");
					}

					@Override
					public void onComplete(String id) {
						Utils.toast(mActivity, "success");
					}

					 
                });
			}
		});
	}
	
	/**
	 * The SDK captures and posts the screenshot together with content; results are only toasted.
	 */
	public void facebookShareScreenshot(final String content){
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//分享截图到facebook
				SohaFacebook sFacebook = SohaFacebook.getInstance(mActivity);
				sFacebook.shareScreenshot(mActivity, content, new SohaFacebook.OnPublishListener() {

					@Override
					public void onFail(String reason) {
						Utils.toast(mActivity, "fail:" + reason);
					}

					@Override
					public void onException(Throwable throwable) {
						Utils.toast(mActivity, "exception");
					}

					@Override
					public void onRunning() {
						Utils.toast(mActivity, "running");
					}

					@Override
					public void onComplete(String id) {
						Utils.toast(mActivity, "success");
					}

					 
				});
			}
		});
	}
	

	//facebook invite friends
	@Override
	public void facebookInviteFriends() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SohaFacebook sFacebook = SohaFacebook.getInstance(mActivity);
				
				// All invite outcomes are only logged. The success count passed to onComplete is
				// not used.
				sFacebook.inviteFriends(new OnInviteListener() {
					
					@Override
					public void onFail(String reason) {
						Log.d(TAG,"inviteFriends failed !");
					}
					
					@Override
					public void onException(Throwable throwable) {
						Log.d(TAG,"inviteFriends Exception: "+throwable.getMessage());
					}
					
					@Override
					public void onComplete(int countInviteSuccess) {
						Log.d(TAG,"inviteFriends onComplete !");
					}
					
					@Override
					public void onCancel() {
						Log.d(TAG,"inviteFriends onCancel !");
					}
				});
			}
		});
	}


}
