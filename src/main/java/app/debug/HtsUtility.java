/*
 * Collects static device and app helpers: network, Bluetooth, call and screen-lock state,
 * shared-preference flags, JSON reshaping, and the appinfo SQLite table built from the appdetails
 * raw resource. updateDatabase drops and recreates that table and then inserts one row per
 * appdetails entry. Each row is paired by position with the fixed icon lists and carries the app's
 * current install status and version. queryAppInfo reads whatever the latest updateDatabase left
 * in the table. The mirror and app-detail readers both load a raw JSON resource into a string
 * before parsing it. The three log writers share a lazily resolved Logs directory and prefix each
 * entry with the class-load time and the current time.
 */
package app.debug;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavorio.smartlink.AppController;
import com.quavorio.smartlink.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtsUtility {
    /**
     * Absolute path of the app's external files directory. initLogDir sets it on its first
     * successful lookup and retries on every call while it is still null; while it stays null,
     * every log writer returns without writing.
     */
    private static String logDir;
    /**
     * Becomes true only when mkdirs actually creates the Logs folder. If the folder already
     * existed it stays false, so initLogDir repeats the cheap exists check on later calls.
     */
    private static boolean logDirReady;
    /**
     * Captured once when the class loads and written into every log line, so all entries from one
     * process share the same first field and entries from different runs can be told apart.
     */
    private static final long startTimeMillis;

    static {
        startTimeMillis = Calendar.getInstance().getTimeInMillis();
        // The static block reaches AppController.getInstance() through initLogDir, so the first
        // use of this class needs that instance to supply an application context.
        initLogDir();
    }

    /**
     * Setup that runs before every log write and is safe to repeat: it resolves logDir on first
     * success and creates the Logs folder if missing. A failure leaves the state unchanged, so the
     * next call tries again.
     */
    private static void initLogDir() {
        if (logDir == null) {
            File logDirBase = AppController.getInstance().getApplicationContext()
                    .getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable; logDir then
            // stays null, and the writers skip logging until a later call succeeds.
            if (logDirBase != null) {
                logDir = logDirBase.getPath();
            }
        }
        if (!logDirReady && logDir != null) {
            // The Logs folder sits directly under the external files directory, and each writer
            // builds its file path from this same prefix.
            File logDirFile = new File(logDir + "/Logs");
            if (!logDirFile.exists()) {
                logDirReady = logDirFile.mkdirs();
            }
        }
    }

    /**
     * ネットワークの接続状況確認
     *
     * @param context Context
     * @return true : ネットワークが繋がっています, false : ネットワークに繋がっていません
     */
    public static boolean isNetworkAvailable(Context context) {
        //ConnectivityManagerを取得します
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //今アクティブだったら
        NetworkInfo active = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo yields null when there is no default network, and that case falls
        // through to false.
        if (active != null) {
            //使える場所だったら
            if (active.isAvailable()) {
                //接続済みだったら
                if (active.isConnected()) {
                    //ネットワークに繋がっています
                    return true;
                }
            }
        }
        //ネットワークに繋がっていません
        return false;
    }

    /**
     * linkedVehicles の車両情報を vehicles 形式に変換する。
     *
     * @param vehicleData JSON string containing vehicle data
     * @return 変換後の JSON 文字列、解析失敗時は空文字列
     */
    public static String formatVehicles(String vehicleData) {
        String response = "";

        // Any parse failure discards the vehicles already converted and returns the empty string.
        // This covers a missing linkedVehicles array and a missing isPrimaryUser, refVinNo or
        // purchaseDate in any element.
        try {
            JSONArray jsonArray;
            JSONObject jsonObject = new JSONObject();
            JSONArray vehiclesInfo = new JSONArray();

            // Example:
            // {"linkedVehicles":[{"isPrimaryUser":"0","refVinNo":"V1","purchaseDate":"D1"}]}
            // becomes {"vehicles":[{"VehicleReference":"V1","DOP":"D1","UserType":"Secondary"}]}.
            jsonArray = new JSONObject(vehicleData).getJSONArray("linkedVehicles");

            for (int i = 0; i < jsonArray.length(); i++) {

                // getJSONObject throws when an element is not an object, which also sends the
                // whole result to the empty string.
                JSONObject vehicleObject = jsonArray.getJSONObject(i);

                String isPrimary = vehicleObject.getString("isPrimaryUser");
                String refVinNo = vehicleObject.getString("refVinNo");
                String purchaseDate = vehicleObject.getString("purchaseDate");

                String userType;
                // Only "0" means Secondary; "1", an empty string or any other value is treated as
                // Primary.
                if (isPrimary.equalsIgnoreCase("0")) {
                    userType = "Secondary";
                } else {
                    userType = "Primary";
                }

                JSONObject vehicleInfoParams = new JSONObject();

                vehicleInfoParams.put("VehicleReference", refVinNo);
                vehicleInfoParams.put("DOP", purchaseDate);
                vehicleInfoParams.put("UserType", userType);

                vehiclesInfo.put(vehicleInfoParams);
            }
            jsonObject.put("vehicles", vehiclesInfo);
            response = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            response = "";
        }
        Log.d("HtsUtility", "MMI Response = " + response);
        return response;
    }

    /**
     * Drops any existing appinfo table before creating it, so each call discards all rows and the
     * later inserts rebuild the table from scratch. After the drop, the IF NOT EXISTS clause never
     * changes anything.
     */
    private static void createAppInfoTable(SQLiteDatabase db) {
        Log.d("HtsUtility", "createTable: ");
        // create table
        db.execSQL("DROP TABLE IF EXISTS appinfo;");
        db.execSQL("CREATE TABLE IF NOT EXISTS appinfo"
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," + "name VARCHAR,"
                + "package VARCHAR," + "iconInstalled INTEGER," + "iconNotinstalled INTEGER,"
                + "type VARCHAR," + "btsupport VARCHAR," + "installStatus VARCHAR,"
                + "appMode VARCHAR," + "version VARCHAR," + "updateStatus VARCHAR,"
                + "totalApps VARCHAR," + "channel VARCHAR,"
                + "description VARCHAR);");
    }

    /**
     * Bluetooth の a2dp プロファイルプロキシを要求する。
     *
     * @param context         呼び出し元のContext
     * @param proxyConnection a2dp 接続のコールバック
     * @return true: a2dp接続要求が成功、false: 要求失敗。
     */
    public static boolean requestA2dpProxy(Context context,
                                           BluetoothProfile.ServiceListener proxyConnection) {
        // Returns false without making a request when either argument is null, the device has no
        // Bluetooth adapter, or Bluetooth is off. A true result only means the request was
        // accepted; the A2DP proxy itself arrives later through the listener's onServiceConnected.
        boolean result = false;

        if (context == null || proxyConnection == null) {
            Log.d("HtsUtility", "getA2dpStatus: invalid parameters");
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                result = adapter.getProfileProxy(context, proxyConnection, BluetoothProfile.A2DP);
            } else {
                Log.d("HtsUtility", "getA2dpStatus: BT not active.");
            }
        }
        return result;
    }

    /**
     * フレンドリネームを取得する。
     *
     * @return フレンドリネーム
     */
    public static String getBluetoothFriendlyName() {
        String friendlyName;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // If the device does not support Bluetooth, the adapter is null
        if (adapter != null) {
            friendlyName = adapter.getName();
            Log.d("HtsUtility", "getBTFriendlyName name : " + friendlyName);

            if (!TextUtils.isEmpty(friendlyName)) {
                // All whitespace is removed first, so "My Phone" becomes "MyPhone" before the
                // character scan.
                friendlyName = friendlyName.replaceAll("\\s+", "");
                StringBuilder specialCharacter = new StringBuilder();
                for (int i = 0; i < friendlyName.length(); i++) {
                    int charType = Character.getType(friendlyName.charAt(i));
                    Log.d("HtsUtility",
                            "getBTFriendlyName  char: " + friendlyName.charAt(i) + "Type : "
                                    + charType);
                    // A character outside the Basic Multilingual Plane arrives as two surrogate
                    // chars, and each becomes "?", so one emoji yields "??". A symbol such as
                    // U+260E (telephone) is OTHER_SYMBOL and yields a single "?", turning "My
                    // Phone ☎" into "MyPhone?". Letters, digits and punctuation are kept.
                    if (charType == Character.SURROGATE
                            || charType == Character.OTHER_SYMBOL) {
                        // To avoid using Special Character.
                        specialCharacter.append("?");
                    } else {
                        specialCharacter.append(friendlyName.charAt(i));
                    }
                }

                friendlyName = specialCharacter.toString();
            } else {
                //If, fails to get friendly name, return "UNKNOWN"
                friendlyName = "UNKNOWN";
            }
        } else {
            // If the device does not support Bluetooth, this function return "NOT_SUPPORTED"
            friendlyName = "NOT_SUPPORTED";
        }

        return friendlyName;
    }

    /**
     * アプリ情報のデータベースを取得する。
     *
     * @param context Context
     * @return Cursor
     */
    public static Cursor queryAppInfo(Context context) {
        // Opens, creating if needed, the same AppinfoDB that updateDatabase fills, and leaves it
        // open behind the returned cursor, which the caller must close. If updateDatabase has
        // never run, the appinfo table does not exist and rawQuery throws SQLiteException.
        SQLiteDatabase appinfoDb = context.openOrCreateDatabase("AppinfoDB",
                Context.MODE_PRIVATE, null);

        return appinfoDb.rawQuery("SELECT * FROM appinfo", null);
    }

    /**
     * 起動可能(インストール済み)アプリアイコンを取得する。
     *
     * @return アイコン画像のリスト
     */
    public static ArrayList<Integer> getAppIconsInstalled() {
        // Order matters here: insertAppInfoIntoDb uses entry j as the icon of the j-th appdetails
        // entry.
        ArrayList<Integer> iconInstalled = new ArrayList<Integer>();
        iconInstalled.add(R.drawable.ahadownloaded);
        iconInstalled.add(R.drawable.navimapsdownloaded);
        iconInstalled.add(R.drawable.rcadownloaded);
        return iconInstalled;
    }

    /**
     * 未インストールアプリアイコンを取得する。
     *
     * @return アイコン画像のリスト
     */
    public static ArrayList<Integer> getAppIconsNotInstalled() {
        // Parallel to getAppIconsInstalled: index j holds the not-installed icon of the same app,
        // so both lists must keep the same length and order.
        ArrayList<Integer> iconNotInstalled = new ArrayList<Integer>();
        iconNotInstalled.add(R.drawable.ahanotdownloaded);
        iconNotInstalled.add(R.drawable.navimapsnotdownloaded);
        iconNotInstalled.add(R.drawable.rcanotdownloaded);
        return iconNotInstalled;
    }

    /**
     * Translates the telephony call state into one of the tokens NoCall, CallActive (off-hook, a
     * call in progress) or CallRinging, and anything else into Unknown.
     */
    public static String getPhoneCallState(Context context) {
        int state;
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            state = telManager.getCallState();
        } else {
            // Set state as UNKNOWN as TelephonyManager is unavailable
            state = -1;
        }
        String phoneCallState;
        // -1 matches none of the three TelephonyManager constants, so a missing service lands in
        // the default branch.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                Log.d("HtsUtility", "CALL_STATE_IDLE");
                phoneCallState = "NoCall";
            }
            break;

            case TelephonyManager.CALL_STATE_OFFHOOK: {
                Log.d("HtsUtility", "CALL_STATE_OFFHOOK");
                phoneCallState = "CallActive";
            }
            break;

            case TelephonyManager.CALL_STATE_RINGING: {
                Log.d("HtsUtility", "CALL_STATE_RINGING");
                phoneCallState = "CallRinging";
            }
            break;

            default: {
                phoneCallState = "Unknown";
            }
            break;
        }
        Log.d("HtsUtility", "getPhoneCallState: " + phoneCallState);
        return phoneCallState;
    }

    /**
     * Flattens mirror_config into seven comma-separated fields: bitrate, fps, iframe,
     * enable_profile and enable_level as 1 or 0, then profile and level. Example: bitrate 4000000,
     * fps 30, iframe 1, enable_profile true, enable_level false, profile 66 and level 31 give
     * "4000000,30,1,1,0,66,31". Returns null when any key is missing or cannot be read as the
     * expected type.
     */
    public static String getMirrorConfigDetails(Context context) {
        StringBuilder mirrorConfigDetails = new StringBuilder();
        try {
            JSONObject mirrorConfigPropObject = loadMirrorConfig(context);
            mirrorConfigDetails.append(mirrorConfigPropObject.getInt("bitrate")).append(",");
            mirrorConfigDetails.append(mirrorConfigPropObject.getInt("fps")).append(",");
            mirrorConfigDetails.append(mirrorConfigPropObject.getInt("iframe")).append(",");
            if (mirrorConfigPropObject.getBoolean("enable_profile")) {
                mirrorConfigDetails.append("1").append(",");
            } else {
                mirrorConfigDetails.append("0").append(",");
            }
            if (mirrorConfigPropObject.getBoolean("enable_level")) {
                mirrorConfigDetails.append("1").append(",");
            } else {
                mirrorConfigDetails.append("0").append(",");
            }
            mirrorConfigDetails.append(mirrorConfigPropObject.getInt("profile")).append(",");
            mirrorConfigDetails.append(mirrorConfigPropObject.getInt("level"));
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
        Log.d("HtsUtility",
                "getMirrorConfigDetails: returing : " + mirrorConfigDetails.toString());
        return mirrorConfigDetails.toString();
    }

    /**
     * Reads the mirror_config raw resource as UTF-8 in 1024-char chunks and parses it as one JSON
     * object. A read error is only logged, so whatever was read up to that point is still parsed;
     * any parse failure returns null.
     */
    public static JSONObject loadMirrorConfig(Context context) {
        try {
            JSONObject mirrorConfigDetailsJson;
            String json;
            Resources resources = context.getResources();
            InputStream inputStream = resources.openRawResource(R.raw.mirror_config);
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception exception) {
                Log.d("HtsUtility", "reader" + exception.toString());
            } finally {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }

            json = writer.toString();
            mirrorConfigDetailsJson = new JSONObject(json);
            return mirrorConfigDetailsJson;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the packageName of each appdetails entry in file order. If parsing fails partway, it
     * returns the names collected before the failing entry. An unreadable resource gives an empty
     * list, not null.
     */
    public static ArrayList<String> getSuppAppPkgNames(Context context) {
        Log.d("HtsUtility", "getSuppAppPkgNames: called");
        JSONArray appDetailsArray = null;
        ArrayList<String> packageNamesList = new ArrayList<String>();

        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.appdetails);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        String jsonResourceString = writer.toString();
        try {
            JSONObject jsonProductInfoObj = new JSONObject(jsonResourceString);
            appDetailsArray = jsonProductInfoObj.getJSONArray("appDetails");

            for (int i = 0; i < appDetailsArray.length(); i++) {
                JSONObject tmpObject = appDetailsArray.getJSONObject(i);
                packageNamesList.add(tmpObject.getString("packageName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("HtsUtility", "jsonparseerror" + e.toString());
        }
        Log.d("HtsUtility", "packageNames:" + packageNamesList.toString());
        return packageNamesList;
    }

    /**
     * Returns the installed version name, or null when the package is not installed.
     * insertAppInfoIntoDb turns that null into the text "null" through String.valueOf.
     */
    public static String getAppVersionName(String appPkgName, Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(appPkgName, 0).versionName;
            Log.d("HtsUtility", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("HtsUtility", e.toString());
        }
        return versionName;
    }

    /**
     * Parses appdetails into seven parallel lists, adding one value to each list per entry. It
     * then inserts one appinfo row for each name collected.
     */
    private static void insertAppInfoIntoDb(Context context, SQLiteDatabase db) {
        Log.d("HtsUtility", "insertIntoDB: called");

        JSONArray appDetailsArray = null;
        ArrayList<String> nameList = new ArrayList<String>();
        ArrayList<String> packageNamesList = new ArrayList<String>();
        ArrayList<String> appModeList = new ArrayList<String>();
        ArrayList<String> iconTypeList = new ArrayList<String>();
        ArrayList<String> appIdList = new ArrayList<String>();
        ArrayList<String> channelList = new ArrayList<String>();
        ArrayList<String> descriptionList = new ArrayList<String>();

        Resources resources = context.getResources();
        InputStream inputStream = resources.openRawResource(R.raw.appdetails);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception exception) {
            Log.d("HtsUtility", "reader" + exception.toString());
        } finally {
            try {
                inputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        // An unreadable resource leaves this string empty, which fails to parse, leaves every list
        // empty and inserts no rows.
        String jsonResourceString = writer.toString();
        try {
            JSONObject jsonProductInfoObj = new JSONObject(jsonResourceString);
            appDetailsArray = jsonProductInfoObj.getJSONArray("appDetails");

            for (int i = 0; i < appDetailsArray.length(); i++) {
                JSONObject tmpObject = appDetailsArray.getJSONObject(i);
                packageNamesList.add(tmpObject.getString("packageName"));
                nameList.add(tmpObject.getString("appName"));
                appModeList.add(tmpObject.getString("appMode"));
                iconTypeList.add(tmpObject.getString("type"));
                appIdList.add(tmpObject.getString("appID"));
                channelList.add(tmpObject.getString("channel"));
                descriptionList.add(tmpObject.getString("description"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("HtsUtility", "jsonparseerror" + e.toString());
        }
        Log.d("HtsUtility",
                "packageNames:" + packageNamesList.toString() + "\nApp NAme :"
                        + nameList.toString());
        // Insert data (values are bound as text, as the quoted literals were)
        for (int j = 0; j < nameList.size(); j++) {
            // Each row binds twelve values, while btsupport and updateStatus are fixed literals in
            // the SQL. id takes appID rather than an autoincrement value, so duplicate appID
            // values would fail the primary key. Install status is stored as "1" or "0" and
            // version as the version name or "null". totalApps repeats the app count on every row,
            // for example "3" when three apps were parsed.
            db.execSQL("INSERT INTO appinfo "
                    + "(id,name,package,iconInstalled,iconNotinstalled,type,btsupport,installStatus,appMode,version,"
                    + "updateStatus,totalApps,channel,description) "
                    + "VALUES(?,?,?,?,?,?,'FLASE',?,?,?,'0',?,?,?);",
                    new Object[]{appIdList.get(j), nameList.get(j), packageNamesList.get(j),
                            String.valueOf(getAppIconsInstalled().get(j)),
                            String.valueOf(getAppIconsNotInstalled().get(j)),
                            iconTypeList.get(j),
                            String.valueOf(getInstallStatus(packageNamesList.get(j), context)),
                            appModeList.get(j),
                            String.valueOf(getAppVersionName(packageNamesList.get(j), context)),
                            String.valueOf(nameList.size()), channelList.get(j), descriptionList.get(j)});
        }
    }

    /**
     * Reports 1 when the package manager finds the package and 0 when the lookup throws
     * NameNotFoundException. GET_ACTIVITIES only widens the returned info, which is discarded.
     */
    public static int getInstallStatus(String appPkgName, Context context) {
        PackageManager pm = context.getPackageManager();
        int installStatus = 0;
        try {
            pm.getPackageInfo(appPkgName, PackageManager.GET_ACTIVITIES);
            installStatus = 1;
        } catch (PackageManager.NameNotFoundException e) {
            installStatus = 0;
        }
        return installStatus;

    }

    /**
     * Reads the connectionStatus flag from the MyPref preferences file, defaulting to false when
     * it was never written. Nothing in this class writes it.
     */
    public static boolean isConnectionStatus(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("connectionStatus", false);
    }

    /**
     * QuitSal要求の状態管理
     *
     * @param context Context
     * @return true: 要求済み、false: 未要求
     */
    public static boolean isQuitSalRequested(Context context) {
        // Shares the MyPref file and the quit_sal_requested key with setQuitSalRequested, and
        // stays false until that setter stores true.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("quit_sal_requested",
                false);
    }

    /**
     * スクリーンロック状態管理
     *
     * @param context Context
     * @return true: ロック状態、false: アンロック
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenLocked(Context context) {
        // Setup default return value.
        boolean isLocked = false;

        // Treats the device as locked when the keyguard restricts input. Otherwise it checks
        // whether the screen is not interactive, so a screen turned off without a keyguard still
        // counts as locked.
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            isLocked = keyguardManager.inKeyguardRestrictedInputMode();
        }

        if (!isLocked) {
            PowerManager localPowerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOff = false;
            if (localPowerManager != null) {
                // isInteractive exists from API 20 (KITKAT_WATCH), and older releases fall back to
                // the deprecated isScreenOn that the SuppressWarnings annotation covers.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOff = !localPowerManager.isScreenOn();
                } else {
                    isScreenOff = !localPowerManager.isInteractive();
                }
            }
            if (isScreenOff) {
                isLocked = true;
            }
        }
        Log.e("HtsUtility", "isScreenLocked: " + isLocked);
        return isLocked;
    }

    /**
     * QuitSal要求設定
     *
     * @param context         Context
     * @param quitSalRequested true: 要求済み、false: 未要求
     */
    public static void setQuitSalRequested(Context context, boolean quitSalRequested) {
        // commit writes to disk synchronously before returning, and its boolean success result is
        // ignored.
        context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("quit_sal_requested", quitSalRequested)
                .commit();
    }

    /**
     * アプリ情報のデータベースを更新する。
     *
     * @param context Context
     */
    public static void updateDatabase(Context context) {
        // Rebuilds the table on every call. createAppInfoTable drops and recreates appinfo, then
        // insertAppInfoIntoDb fills it from appdetails with the current install state and
        // versions. The database is closed afterwards, and queryAppInfo reopens it on its own.
        Log.d("HtsUtility", "updateDatabase: called");
        SQLiteDatabase appinfoDb = context.openOrCreateDatabase("AppinfoDB",
                Context.MODE_PRIVATE, null);
        createAppInfoTable(appinfoDb);
        insertAppInfoIntoDb(context, appinfoDb);
        appinfoDb.close();
    }

    /**
     * Appends one entry to Logs/HtsAuthLog.txt: a newline, then "- <startTimeMillis> - <timestamp>
     * <msg>", where the timestamp prints as date, time and fractional seconds. Any failure is
     * caught and only reported to logcat, including a Logs folder that could not be created, which
     * makes createNewFile throw.
     */
    public static void writeAuthLog(String msg) {
        try {
            // Open Directory(Logs) and create Log File (Name : HtsAuthLog.txt )
            initLogDir();
            if (logDir == null) {
                return;
            }
            File authlog = new File(logDir + "/Logs/HtsAuthLog.txt");

            // if file doesn't exists, then create it
            authlog.createNewFile();

            // true = append file
            FileWriter fileWritter = new FileWriter(authlog, true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
            try {
                bufferWritter.write("\n");
                Timestamp logtimestamp = new Timestamp(new Date().getTime());
                // Because the newline is written before each entry, the file begins with an empty
                // line and has no trailing newline.
                bufferWritter.write("- " + startTimeMillis + " - " + logtimestamp + " " + msg);
            } finally {
                // Closing the BufferedWriter flushes the entry and also closes the underlying
                // FileWriter, so the second close has no further effect.
                bufferWritter.close();
                fileWritter.close();
            }

        } catch (Exception e) {
            Log.d("failed to save file", e.toString());

        }
    }

    /**
     * Same format and failure handling as writeAuthLog, but writes to Logs/HtsBTLog.txt.
     */
    public static void writeBtLog(String msg) {
        try {
            // Open Directory(Logs) and create Log File (Name : HtsBTLog.txt )
            initLogDir();
            if (logDir == null) {
                return;
            }
            File btlog = new File(logDir + "/Logs/HtsBTLog.txt");

            // if file doesn't exists, then create it
            btlog.createNewFile();

            // true = append file
            FileWriter fileWritter = new FileWriter(btlog, true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
            try {
                bufferWritter.write("\n");
                Timestamp logtimestamp = new Timestamp(new Date().getTime());
                bufferWritter.write("- " + startTimeMillis + " - " + logtimestamp + " " + msg);
            } finally {
                bufferWritter.close();
                fileWritter.close();
            }

        } catch (Exception e) {
            Log.d("failed to save file", e.toString());

        }
    }

    /**
     * Same as writeAuthLog, but writes to Logs/HtsLog.txt and also prints the stack trace on
     * failure.
     */
    public static void writeLog(String msg) {
        try {
            // Open Directory(Logs) and create Log File (Name : HtsLog.txt )
            initLogDir();
            if (logDir == null) {
                return;
            }
            File log = new File(logDir + "/Logs/HtsLog.txt");

            // if file doesn't exists, then create it
            log.createNewFile();

            // true = append file
            FileWriter fileWritter = new FileWriter(log, true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
            try {
                bufferWritter.write("\n");
                Timestamp logtimestamp = new Timestamp(new Date().getTime());
                bufferWritter.write("- " + startTimeMillis + " - " + logtimestamp + " " + msg);
            } finally {
                bufferWritter.close();
                fileWritter.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("failed to save file", e.toString());

        }
    }
}
