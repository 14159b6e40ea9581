/*
 * Collects app-integrity and device details on demand and hands them back as JSON strings. A
 * caller passes an action code to check(Context, int, String, CheckListener), which starts a
 * worker thread, switches on the code and fills a JSONObject with the matching details: APK and
 * signature MD5s, running tasks and services, a su probe, a file hash or the launching component.
 * For the server action, checkInternal builds a device report, including the install id that id()
 * caches in sID, and only the listener receives it. Every other action also reaches a Unity object
 * through reflection, using the name stored in mObjName by init or unity_init, so one of those
 * should be called first.
 */
package com.lk.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Printer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Native entry points, bound to the "check" library that the static block loads when the class
     * initialises; of these four, the code below calls only checkSystemInfo.
     */
    public native static byte[] orderToken(Object context, String appId,
                                           String order);

    public native static int check(int action, byte[] data);

    public native static byte[] encrypto(byte[] data, int mode);

    public native static byte[] checkSystemInfo(Context context);

    static {
        // Runs once when the class is initialised; if the library cannot be found, the class fails
        // to load and none of its methods can be used.
        System.loadLibrary("check");
    }


    private static final String TAG = "utils";

    // check 的动作类型
    private static final int CHECK_SERVER = -1161903906;
    /**
     * Action codes matched by the switch in check; CHECK_SERVER above takes the checkInternal
     * branch, and any code not listed still produces a JSON object that carries only "action".
     */
    private static final int CHECK_APPINFO = 1;
    private static final int CHECK_PROCESS = 2;
    private static final int CHECK_ROOT = 3;
    private static final int CHECK_DLL = 4;
    private static final int CHECK_STARTER = 5;

    // 将字节数组换成成16进制的字符串
    private static String toHexString(byte[] b) {
        // Each byte becomes two uppercase hex characters, so the result is twice the input length;
        // a 16-byte MD5 digest gives 32 characters.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking before the unsigned shift keeps a negative byte from sign-extending; for
            // 0xAB (-85), (0xAB & 0xF0) >>> 4 is 10, giving 'A', and the low nibble 11 gives 'B'.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    // 用来将字节转换成 16 进制表示的字符
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * A null string returns null and is never hashed.
     */
    public static final String MD5(String str) {
        if (str == null) {
            return null;
        }
        // getBytes uses the platform default charset (UTF-8 on Android), so the same text on a JVM
        // with another default can hash differently.
        byte[] btInput = str.getBytes();
        return MD5(btInput);
    }

    /**
     * Returns the 32-character uppercase hex digest, or null if any exception is thrown while
     * hashing.
     */
    public static final String MD5(byte[] btInput) {
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(btInput));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据包信息获取原生数据
     *
     * @param context
     * @param packageName
     * @return
     */
    private static final Signature[] getRawSignature(Context context,
                                                     String packageName) {
        // Null or empty package names stop here, before PackageManager is asked for anything.
        if ((packageName == null) || (packageName.length() == 0)) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            // GET_SIGNATURES fills PackageInfo.signatures; a package that is not installed raises
            // NameNotFoundException, which is logged and ends in the null return below.
            info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info != null) {
                return info.signatures;
            } else {
                Log.e(TAG, "info is null, packageName = " + packageName);
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException:" + packageName);
        }
        return null;
    }

    /**
     * 获取签名信息
     *
     * @param context
     * @param packageName
     * @return
     */
    public static final String getSign(Context context, String packageName) {
        // A missing context or package name gives null, just as an unknown package or one with no
        // signatures does.
        if (context == null || packageName == null) {
            return null;
        }
        Signature[] signs = getRawSignature(context, packageName);

        if ((signs == null) || (signs.length == 0)) {
            return null;
        }
        // Only the first signature is hashed, so the result is the uppercase hex MD5 of signs[0]'s
        // encoded bytes, and any further signatures are ignored.
        String sign_str = MD5(signs[0].toByteArray());
        Log.i(TAG, "APK signature md5 is:" + sign_str);
        return sign_str;
    }

    /**
     * Hashes the installed APK file itself, found through getPackageCodePath, so any change to the
     * package's bytes changes the result.
     */
    public static final String getAPKMd5(Context context) {
        if (context == null) {
            return null;
        }
        // getFileMd5 returns null when the path is not a regular file and "" when reading fails,
        // and both reach the caller unchanged.
        String md5 = getFileMd5(context.getPackageCodePath());
        Log.i(TAG, "APK file md5 is:" + md5);
        return md5;
    }

    /**
     * 计算指定文件的md5
     *
     * @param fileName
     * @return
     */
    public static final String getFileMd5(String fileName) {
        // Null, empty and non-file paths return null; once the stream is open, a failure leaves
        // md5 at its initial "" instead.
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        File file = new File(fileName);
        if (!file.isFile()) {
            return null;
        }
        byte[] buffer = new byte[1024];
        String md5 = "";
        int numRead = 0;
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            // Reads in 1024-byte chunks until read reports end of stream, feeding each chunk to
            // the running digest, so a file of any size is hashed in constant memory.
            while ((numRead = is.read(buffer)) > 0) {
                messagedigest.update(buffer, 0, numRead);
            }
            // digest() finalises the hash after the whole file is consumed; an empty file still
            // yields the 32-character digest of zero bytes.
            md5 = toHexString(messagedigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The stream is closed in the finally block before this return, whether or not hashing
        // succeeded.
        return md5;
    }

    /**
     * 获取所有运行中的进程列表
     *
     * @param context
     * @return
     */
    public static final HashMap<String, List<String>> getRunningApp(
            Context context) {
        // The map has exactly two keys, "app" and "service", each holding "package:class" strings
        // that check later splits on ':'.
        HashMap<String, List<String>> infos = new HashMap<String, List<String>>();
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        // Asks for up to 1000 tasks and records each task's top activity.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1000);

        List<String> appInfos = new ArrayList<String>();
        Log.d(TAG, "================running app===============");
        for (ActivityManager.RunningTaskInfo info : list) {

            String packageName = info.topActivity.getPackageName();
            String className = info.topActivity.getClassName();
            // Joined with ':' so that check can split the entry back into package and class.
            appInfos.add(packageName + ":" + className);
            Log.d(TAG, "   activity package name is " + packageName);

        }
        infos.put("app", appInfos);
        Log.d(TAG, "================running service===============");
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(1000);
        List<String> serviceInfos = new ArrayList<String>();
        for (ActivityManager.RunningServiceInfo info : serviceList) {

            String packageName = info.service.getPackageName();
            String className = info.service.getClassName();
            serviceInfos.add(packageName + ":" + className);
            Log.d(TAG, "   service package name is " + packageName);

        }
        infos.put("service", serviceInfos);
        Log.d(TAG, "================running process===============");
        // Running processes are only logged; they are not put into the returned map.
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo running : appList) {
            Log.d(TAG, "process is " + running.processName);
            for (String pkg : running.pkgList) {
                Log.d(TAG, "    process package name is " + pkg);
            }
        }

        return infos;
    }

    /**
     * 执行静默cmd命令
     *
     * @param command
     * @return
     */
    private static boolean execRootCmdSilent(String command) {
        // Starts su and writes the command, then "exit", to its standard input, so that su
        // finishes after running the one command.
        int result = 1;
        DataOutputStream dos = null;
        Process p = null;
        try {
            // If no su binary can be executed, exec throws, the catch logs it and the method
            // returns false.
            p = Runtime.getRuntime().exec("su");
            OutputStream os = p.getOutputStream();
            dos = new DataOutputStream(os);
            dos.writeBytes(command + "\n");
            dos.flush();
            dos.writeBytes("exit\n");
            dos.flush();
            // Blocks the calling thread until su exits, which can include any wait for a superuser
            // prompt.
            p.waitFor();
            result = p.exitValue();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The finally block closes the input stream and destroys the process on both the
            // success and the failure path.
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    /**
     * 判断设备是否root过
     *
     * @return
     */
    private static boolean haveRoot() {
        // Runs a harmless echo through su; the answer is true when su could be started, fed and
        // waited on without an exception.
        boolean rooted = execRootCmdSilent("echo test");
        Log.d(TAG, "whether devices is rooted:" + rooted);
        return rooted;

    }

    /**
     * 获取指定设备上已安装的程序列表
     *
     * @param context
     */
    public static final void getInstallApps(Context context) {
        // Only logs each installed package and whether it is a system app, then the totals;
        // nothing is returned.
        List<PackageInfo> packs = context.getPackageManager()
                .getInstalledPackages(0);
        int count = packs.size();
        int installedNum = 0;
        for (int i = 0; i < count; i++) {
            PackageInfo p = packs.get(i);
            Log.d(TAG, "Package name is:" + p.packageName);
            ApplicationInfo appInfo = p.applicationInfo;
            if (appInfo != null) {
                // Packages with the FLAG_SYSTEM bit count as system apps, and the rest count
                // toward installedNum; a package whose applicationInfo is null is in count but in
                // neither group.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                    Log.d(TAG, "    " + p.packageName + " is system app!");
                } else {
                    Log.d(TAG, "    " + p.packageName + " is normal app!");
                    ++installedNum;
                }
            }
        }
        Log.d(TAG, "Total:" + count + ", installed:" + installedNum);
    }

    /**
     * Returns "package:class" of whatever launched this activity, or "" when nothing is found or
     * the activity is null.
     */
    public static final String getStarter(Activity context) {
        String result = "";
        if (context == null) {
            return result;
        }
        // getCallingActivity is non-null only when this activity was started for a result, which
        // makes the caller directly known.
        ComponentName callingActivity = context.getCallingActivity();
        if (callingActivity != null) {
            String className = callingActivity.getClassName();
            String packageName = callingActivity.getPackageName();
            Log.d(TAG, "starter class name is " + className);
            Log.d(TAG, "starter package name is " + packageName);
            result = packageName + ":" + className;
        } else {
            Log.d(TAG, "starter not found starter!");
            ActivityManager am = (ActivityManager) (context
                    .getSystemService(Context.ACTIVITY_SERVICE));
            // Otherwise the two most recent tasks are fetched, and the second one, the task used
            // before the current one, is taken as the starter.
            List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(2,
                    ActivityManager.RECENT_WITH_EXCLUDED);
            // With fewer than two recent tasks, or a base intent that has no component, result
            // stays "".
            if (list.size() > 1) {
                Intent intent = list.get(1).baseIntent;
                ComponentName name = intent.getComponent();
                if (name != null) {
                    String className = name.getClassName();
                    String packageName = name.getPackageName();
                    Log.d(TAG, "2starter class name is " + className);
                    Log.d(TAG, "2starter package name is " + packageName);
                    result = packageName + ":" + className;
                }

            }

        }

        // Dumps the main looper's state to the log on every call, whether or not a starter was
        // found.
        dumpMainLooper(context);

        return result;
    }

    /**
     * Logs each line of the main looper's dump, prefixed with "- ", and swallows any Throwable so
     * that diagnostics never interrupt the caller.
     */
    public static void dumpMainLooper(Context context) {
        Looper mainLooper = context.getMainLooper();
        try {
            String action = "AppMainLooperDump";
            // The action string is passed as the dump's prefix argument, so each dumped line
            // carries it.
            mainLooper.dump(new Printer() {
                @Override
                public void println(String s) {
                    Log.d(TAG, "- " + s);
                }
            }, action);
        } catch (Throwable t) {
            Log.d(TAG, "App Main Looper error", t);
        }
    }

    /**
     * Encrypts content with single DES, using the provider's default mode and padding; it returns
     * null if anything fails, including a key shorter than the 8 bytes that DESKeySpec requires.
     */
    public static byte[] encrypt(byte[] bytesKey, byte[] content) {
        byte[] cipherByte = null;
        try {
            // 生成一个可信任的随机数源
            SecureRandom sr = new SecureRandom();

            // 从原始密钥数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(bytesKey);

            // 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // DESKeySpec uses only the first 8 bytes of bytesKey, so keys that share those bytes
            // produce the same SecretKey.
            SecretKey key = keyFactory.generateSecret(dks);

            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES");

            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, key, sr);

            // A null content array throws here, and the catch turns that into a null result.
            Log.d(TAG, "加密数据长度===>" + content.length);

            // 正式执行加密操作
            cipherByte = cipher.doFinal(content);

            Log.d(TAG, "加密后===>" + cipherByte.length);
        } catch (Exception e) {
            Log.d(TAG, "加密exception===>" + e.toString());
        }

        // Stays null unless doFinal succeeded.
        return cipherByte;
    }

    /**
     * Reverses encrypt; it must use the same key bytes and the same default "DES" transformation
     * to recover the plaintext, and otherwise the exception is printed and null is returned.
     */
    public static byte[] decrypt(byte[] bytesKey, byte[] cipherText) {

        byte[] ret = null;
        try {
            // DES算法要求有一个可信任的随机数源
            SecureRandom sr = new SecureRandom();
            // 从原始密匙数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(bytesKey);

            // 创建一个密匙工厂，然后用它把DESKeySpec对象转换成
            // 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Key derivation matches encrypt step for step, which is what lets the two methods
            // round-trip.
            SecretKey key = keyFactory.generateSecret(dks);

            // Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance("DES");

            // 用密匙初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, key, sr);

            // 正式执行解密操作
            ret = cipher.doFinal(cipherText);

            Log.d(TAG, "解密后===>" + ret.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on any failure, for example a wrong key that typically ends in a padding error.
        return ret;
    }

    /**
     * Entry point meant to be called from Unity: it reads the static UnityPlayer.currentActivity
     * field and runs check without a listener.
     */
    public void unity_check(int action, String param) {
        Log.d(TAG, "unity_check=" + action);
        try {
            // Outside a Unity build this lookup throws ClassNotFoundException, which the catch
            // below only logs.
            Class unityCls = Class.forName("com.unity3d.player.UnityPlayer");
            Log.d(TAG, "find unity class:" + unityCls);
            if (unityCls != null) {
                Field field = unityCls.getDeclaredField("currentActivity");
                if (field != null) {
                    // Passing null to get reads a static field.
                    Object currentActivity = field.get(null);
                    // Because no listener is given, a CHECK_SERVER result from this path is only
                    // logged, while every other action still reaches Unity through
                    // sendMessage2Obj.
                    check((Context) currentActivity, action, param, null);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Receives the result JSON string on the worker thread that check starts, not on the caller's
     * thread.
     */
    public static interface CheckListener {
        public void onFinish(String json);
    }

    public static interface Callback {
        public void call();
    }

    /**
     * Each call starts its own thread, so several checks can run at once and their results arrive
     * in no fixed order.
     */
    public static void check(final Context context, final int action,
                             final String ext, final CheckListener checkListener) {

        // The blocking work (su, hashing, package queries) runs here, off the calling thread.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                // 结果放在json对象中
                JSONObject msg = null;
                try {
                    msg = new JSONObject();
                    // 构造json

                    // check id 必须的字段
                    msg.put("action", action);
                    // 根据id动态构造jsonobject
                    switch (action) {
                        // Only the listener receives this result; it may be null when context is
                        // null, and msg is not sent.
                        case CHECK_SERVER:
                            // The report is built with ext passed through; a null ext adds the
                            // extra device and SIM fields.
                            String checkResult = checkInternal(context, ext);
                            Log.d("test", "checkResult=" + checkResult);
                            if (checkListener != null) {
                                checkListener.onFinish(checkResult);
                            }

                            break;
                        // org.json's put drops a key whose value is null, so a failed hash or
                        // signature lookup leaves out "apk" or "signature".
                        case CHECK_APPINFO:
                            if (context != null) {
                                String apkMd5 = Utils.getAPKMd5(context);
                                String sign_str = Utils.getSign(context,
                                        context.getPackageName());
                                msg.put("apk", apkMd5);
                                msg.put("signature", sign_str);
                            }
                            break;
                        // Rebuilds the "package:class" strings from getRunningApp into objects
                        // with "packagename" and "classname" keys.
                        case CHECK_PROCESS:
                            if (context != null) {
                                HashMap<String, List<String>> infos = Utils
                                        .getRunningApp(context);
                                JSONArray apps = new JSONArray();
                                List<String> appsInfo = infos.get("app");
                                // Entries that split into fewer than two parts are skipped.
                                for (String info : appsInfo) {
                                    String[] pac = info.split(":");
                                    if (pac.length > 1) {
                                        JSONObject _info = new JSONObject();
                                        _info.put("packagename", pac[0]);
                                        _info.put("classname", pac[1]);
                                        apps.put(_info);
                                    }
                                }
                                msg.put("app", apps);
                                JSONArray processes = new JSONArray();
                                List<String> servicesInfo = infos.get("service");
                                for (String info : servicesInfo) {
                                    String[] pac = info.split(":");
                                    if (pac.length > 1) {
                                        JSONObject _info = new JSONObject();
                                        _info.put("packagename", pac[0]);
                                        _info.put("classname", pac[1]);
                                        processes.put(_info);
                                    }
                                }
                                msg.put("service", processes);
                            }
                            break;
                        // This blocks until the su process ends, and it runs regardless of
                        // context.
                        case CHECK_ROOT:
                            boolean rootState = Utils.haveRoot();
                            msg.put("root", rootState);
                            break;
                        // ext is treated as a file path here; if it is not a regular file, the
                        // null hash means "md5" is left out of the object.
                        case CHECK_DLL:
                            JSONObject obj = new JSONObject();
                            obj.put("name", ext);
                            obj.put("md5", Utils.getFileMd5(ext));
                            msg.put("dll", obj);
                            break;
                        // Only an Activity has a caller to look up; for any other context, msg
                        // keeps only "action".
                        case CHECK_STARTER:
                            // An empty starter string splits into one part, so no package or class
                            // keys are added.
                            if (context instanceof Activity) {
                                String info = Utils
                                        .getStarter((Activity) context);
                                if (info != null) {
                                    String[] pac = info.split(":");
                                    if (pac.length > 1) {
                                        msg.put("packagename", pac[0]);
                                        msg.put("classname", pac[1]);
                                    }

                                }

                            }
                            break;
                    }

                    // Every action except the server one is sent to Unity first and then to the
                    // listener, in that order.
                    if (action != CHECK_SERVER) {
                        Log.d(TAG, msg.toString());
                        // Runs even outside Unity; the reflection failure there is caught and only
                        // logged.
                        Utils.sendMessage2Obj(msg.toString());
                        if (checkListener != null) {
                            checkListener.onFinish(msg.toString());
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The thread is not kept or joined; if an exception is thrown, it is printed and the
        // listener is never called.
        thread.start();
    }

    /*
     * 判断设备当前是否连接wifi
     */
    public static boolean checkWifiState(Context context) {
        // True when any network reported as connected is of the WIFI type.
        boolean isWifiConnect = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null array means there is nothing to check, so the answer is false.
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        if (networkInfos == null) {
            return false;
        }
        for (int i = 0; i < networkInfos.length; i++) {
            if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                // A connected mobile entry resets the flag, but this has no lasting effect because
                // a WIFI match breaks out of the loop at once.
                if (networkInfos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                    isWifiConnect = false;
                }

                // The first connected WIFI entry ends the search with true.
                if (networkInfos[i].getType() == ConnectivityManager.TYPE_WIFI) {
                    isWifiConnect = true;
                    break;
                }
            }
        }
        return isWifiConnect;
    }

    /**
     * Builds the device report as a JSON string, or returns null when context is null; the fields
     * that are filled before a failure are still returned.
     */
    private static final String checkInternal(Context context, String ext) {
        if (context == null) {
            return null;
        }

        // With ext null, the report also gets phone type, the native signature, SIM data, product
        // and device.
        JSONObject msg = new JSONObject();
        // 获取屏幕相关信息
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int densityDpi = dm.densityDpi;
        try {
            // Format is width:height:densityDpi, e.g. "1080:1920:480".
            msg.put("screen", new StringBuilder().append(width).append(":")
                    .append(height).append(":").append(densityDpi).toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // Seconds since the epoch, cast to int.
            msg.put("timestamp", (int) (System.currentTimeMillis() / 1000));
            // id may throw a RuntimeException on file errors; the outer catch then skips every
            // later field, including sdk and model.
            msg.put("installid", Utils.id(context));

            // Telephony failures such as a missing permission or a null manager are swallowed
            // here, so only the telephony fields after the failing call are lost.
            try {
                TelephonyManager t = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                msg.put("deviceid", t.getDeviceId());
                msg.put("country", t.getNetworkCountryIso());
                msg.put("opcode", t.getNetworkOperator());
                msg.put("opname", t.getNetworkOperatorName());
                msg.put("nwtype", t.getNetworkType());

                msg.put("wifi", checkWifiState(context));

                if (ext == null) {
                    msg.put("devicetype", t.getPhoneType());
                    // A null result throws at .length, and the inner catch then skips the
                    // signature and SIM fields.
                    byte[] signature = checkSystemInfo(context);
                    Log.d(TAG, "signature length:" + signature.length);
                    Log.d(TAG,
                            "signature string:"
                                    + Base64.encodeToString(signature, Base64.URL_SAFE)
                                    .length());
                    // URL_SAFE without NO_WRAP swaps in the URL-safe alphabet but keeps line
                    // breaks in the encoded text.
                    msg.put("signature", Base64.encodeToString(signature, Base64.URL_SAFE));

                    msg.put("simcountry", t.getSimCountryIso());
                    msg.put("simopcode", t.getSimOperator());
                    msg.put("simopname", t.getSimOperatorName());
                    msg.put("imsi", t.getSubscriberId());
                }
            } catch (Exception e) {

            }

            // These fields are added even when the telephony block failed.
            msg.put("sdk", Build.VERSION.SDK_INT);
            msg.put("model", Build.MODEL);
            if (ext == null) {
                msg.put("product", Build.PRODUCT);
                msg.put("industrial", Build.DEVICE);
            }
            Log.d(TAG, msg.toString());

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        // Returns whatever was put before any failure, so callers can receive a partial report.
        return msg.toString();
    }

    // name of unity object
    private static String mObjName = null;

    /**
     * Sets the Unity object name that sendMessage2Obj targets; it is static, so the latest call
     * from init or unity_init wins.
     */
    public static void init(String objName) {
        Log.d(TAG, "unity_init=" + objName);
        mObjName = objName;
    }

    /**
     * Instance form of init for callers that hold a Utils object; it writes the same static field.
     */
    public void unity_init(String objName) {
        Log.d(TAG, "unity_init=" + objName);
        mObjName = objName;
    }

    // 通过反射调用接口
    private static void sendMessage2Obj(String msg) {
        // Sends msg to Unity's onCheckFinish on the object named mObjName by calling
        // UnityPlayer.UnitySendMessage through reflection.
        try {
            Class unityCls = Class.forName("com.unity3d.player.UnityPlayer");
            Log.d(TAG, "find unity class:" + unityCls);
            if (unityCls != null) {
                // Looks up the static UnitySendMessage(String, String, String) method.
                Method method = unityCls.getMethod("UnitySendMessage",
                        new Class[]{String.class, String.class, String.class});
                Log.d(TAG, "method is " + method + ":"
                        + mObjName);
                if (method != null) {
                    // A null receiver invokes the static method; if init was never called,
                    // mObjName is passed as null.
                    method.invoke(null, mObjName, "onCheckFinish", msg);
                }
            }
        } catch (Exception e) {
            // Any reflection failure ends up here and is only logged, so check carries on and
            // still calls its listener.
            Log.d(TAG, "Please make sure the environment that is Unity !");
        }
    }

    // instail id 保存到本地的名称
    private static final String INSTALLATION = "INSTALLATION";

    // installid 唯一标识
    private static String sID = null;

    /**
     * 获取installid,跟设备id 有关系， 如果没有则通过uuid 生成 如果有， 则从本地读取 并缓存到成员变量
     *
     * @param context
     * @return
     */
    public synchronized static String id(Context context) {
        // Synchronized and cached, so the file is created at most once per process and later calls
        // return sID without touching disk.
        if (sID == null) {
            // The id is stored in the app's private files directory, under INSTALLATION.
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // The id is written only when the file is absent, so an existing file keeps its
                // value across runs.
                if (!installation.exists()) {
                    writeInstallationFile(context, installation);
                }
                // The value read back from the file is cached even on first creation, so disk
                // remains the one source of the id.
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                // File errors are rethrown unchecked, so callers must expect a RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    /*
     * 从文件中读取installid
     */
    private static String readInstallationFile(File installation)
            throws IOException {
        // Reads the whole file into memory; the length is cast to int and the bytes are decoded
        // with the default charset.
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // The stream is closed before decoding; an exception thrown before close leaves it open.
        return new String(bytes);
    }

    /*
     * 将内容写入installid 文件
     */
    private static void writeInstallationFile(Context context,
                                              File installation) throws IOException {
        // Opening the stream creates or truncates the file before the id is chosen.
        FileOutputStream out = new FileOutputStream(installation);
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d(TAG, "androidID is " + androidID);
        // ANDROID_ID is used as the install id unless it is null or equal to the one listed
        // constant, in which cases a random UUID string is used instead.
        final String id = (androidID == null) ? UUID.randomUUID().toString()
                : "9774d56d682e549c".equals(androidID) ? UUID.randomUUID()
                .toString() : androidID;
        // Written with the default charset, which matches how readInstallationFile decodes it.
        out.write(id.getBytes());
        out.close();
    }
}
