/*
 * Drives a home screen that lists companion apps read from a local app-info table, shows which of
 * them are installed and flags the ones that need installing or updating. setupUI must run first:
 * it binds the views, registers the connection and package receivers, loads the table rows into
 * parallel name-keyed maps and then calls setup. setup rebuilds the installed-apps grid and starts
 * a GetVersion task, which reads installed versions on the UI thread, fetches store versions in
 * the background and then fills the updates list and its heading. unregisterBroadcasts undoes the
 * two registrations made in setupUI.
 */
package com.quavorio.smartlink.hts.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavorio.smartlink.R;
import com.quavorio.smartlink.StreamActivity;
import com.quavorio.smartlink.hts.authentication.MyVehiclesActivity;
import com.quavorio.smartlink.hts.authentication.PrimaryUserRegistrationActivity;
import com.quavorio.smartlink.hts.ui.Models.Item;
import com.quavorio.smartlink.hts.ui.Models.UpdateModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import app.debug.HtsUtility;

import app.io.MessageDispatcher;

import app.prefs.AppPrefs;

/**
 * Holds the view references and the per-app maps shared by the screen code, the broadcast
 * receivers and the GetVersion task, so every collection here is read and rewritten from several
 * entry points.
 */
public class UISetup {

    /**
     * Both receivers are created and registered in setupUI and stay null until then, which
     * unregisterBroadcasts depends on.
     */
    public BroadcastReceiver updateUIReceiver;
    public BroadcastReceiver installReceiver;
    private Context context;
    private Activity activity;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ListView updatesList;
    private GridView gridView;
    private ImageView connStatusIcon;
    private CustomAdapter gridAdapter;
    private CustomUpdateAdapter updateAdapter;
    /**
     * App names in table row order; index i here lines up with index i of packageMap's values,
     * which GetVersion relies on when pairing fetched versions with names.
     */
    private ArrayList<String> packageNames = new ArrayList<>();
    /**
     * App name to package name, in insertion order; this and the icon and description maps below
     * are all keyed by the same app name.
     */
    private LinkedHashMap<String, String> packageMap = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> installedIcons = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> notInstalledIcons = new LinkedHashMap<>();
    private LinkedHashMap<String, String> descriptions = new LinkedHashMap<>();
    private ArrayList<Item> items = new ArrayList<>();
    private ArrayList<UpdateModel> updateModels = new ArrayList<>();
    /**
     * Both version maps are keyed by app name and may hold null values, which onPostExecute reads
     * as "not installed" or "fetch failed".
     */
    private LinkedHashMap<String, String> onlineVersions = new LinkedHashMap<>();
    private LinkedHashMap<String, String> installedVersions = new LinkedHashMap<>();
    private TextView myAppsHeading;
    private TextView availableAppsHeading;
    private ImageView drawerButton;
    private FirebaseAnalytics analytics;
    private SharedPreferences preferences;

    /**
     * Picks which heading format refreshAvailableAppsHeading uses, based on which of the two
     * counts is non-zero.
     */
    public enum LIST_TYPE {
        UPDATES,
        AVAILABLE_APPS,
        APPS_AND_UPDATES
    }

    /**
     * The context must be an Activity, because the cast fails for any other Context; the
     * preferences and analytics instances are kept for later use by setupUI and logSelectContent.
     */
    public UISetup(Context context) {
        this.activity = (Activity) context;
        this.context = context;
        MessageDispatcher.getInstance();
        preferences = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The heading defaults to the combined format with the sum of both counts, which is also what
     * appears when both counts are zero, as in the initial call from setupUI. For example, counts
     * of 2 updates and 0 available pick the updates format with 2, while 2 and 3 keep the combined
     * format with 5.
     */
    private void refreshAvailableAppsHeading(int loadingUpdateCount, int loadingAvailableCount) {
        int totalCount = loadingUpdateCount + loadingAvailableCount;

        String heading = String.format(activity.getResources().getString(R.string.apps_and_updates), totalCount);
        LIST_TYPE type = LIST_TYPE.APPS_AND_UPDATES;
        if (loadingUpdateCount > 0 && loadingAvailableCount > 0) {
            type = LIST_TYPE.APPS_AND_UPDATES;
        } else if (loadingAvailableCount > 0) {
            type = LIST_TYPE.AVAILABLE_APPS;
        } else if (loadingUpdateCount > 0) {
            type = LIST_TYPE.UPDATES;
        }

        switch (type) {
            case APPS_AND_UPDATES:
                break;
            case UPDATES:
                heading = String.format(activity.getResources().getString(R.string.updates), loadingUpdateCount);
                break;
            case AVAILABLE_APPS:
                heading = String.format(activity.getResources().getString(R.string.available_apps), loadingAvailableCount);
                break;
        }


        availableAppsHeading.setText(heading);

    }

    /**
     * Refills all five name-keyed collections from the cursor, so callers see only the rows of the
     * latest query.
     */
    private void loadRecordsFromDb() {

        Cursor cursor = HtsUtility.queryAppInfo(activity);
        cursor.moveToFirst();

        packageNames.clear();
        packageMap.clear();
        installedIcons.clear();
        notInstalledIcons.clear();
        descriptions.clear();

        // Loops by a row counter rather than by the moveToNext result; an empty cursor leaves
        // every collection empty.
        int rowCount = cursor.getCount();
        while (rowCount != 0) {

            // Columns are read by position: 1 is the app name, 2 the package, 3 and 4 the icons
            // for installed and not installed. Column 0 is read but not kept.
            cursor.getString(0);
            String appname = cursor.getString(1);
            packageNames.add(appname);
            String packname = cursor.getString(2);
            packageMap.put(appname, packname);
            int installedIcon = cursor.getInt(3);
            installedIcons.put(appname, installedIcon);
            int notInstalledIcon = cursor.getInt(4);
            notInstalledIcons.put(appname, notInstalledIcon);
            // Unlike the other values, the description is looked up by column name, so its
            // position in the row does not matter.
            String description = cursor.getString(cursor.getColumnIndex("description"));
            Log.d("UISetup", "fetchRecordsFromDB: desc:" + description);
            // A repeated app name adds a second entry to packageNames but replaces the earlier
            // values in each map.
            descriptions.put(appname, description);
            cursor.moveToNext();
            rowCount--;
        }
        cursor.close();
    }

    /**
     * Looks up each app's installed versionName through the package manager, walking packageNames
     * so the map keys match the other collections.
     */
    private void loadInstalledVersions() {

        installedVersions.clear();
        for (int i = 0; i < packageNames.size(); i++) {

            PackageInfo packageInfo;
            String version = null;
            try {
                // The lookup throws NameNotFoundException when the package is not on the device,
                // which leaves version null.
                packageInfo = activity.getPackageManager().getPackageInfo(packageMap.get(packageNames.get(i)), 0);
                version = packageInfo.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Log.d("currentversionerror", e.toString());
            }

            // A null entry is stored on purpose; onPostExecute takes a null installed version to
            // mean the app is uninstalled.
            installedVersions.put(packageNames.get(i), version);

        }

    }

    /**
     * Sends one SELECT_CONTENT analytics event whose item id, item name and content type come from
     * the three arguments.
     */
    private void logSelectContent(String id, String name, String content_type) {
        Log.d("UISetup", "Calling Firebase");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }

    private void openDrawerIfClosed() {
        if (!drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.openDrawer(navigationView);
        }
    }

    private void updateMyAppsHeading(int count) {
        String heading = String.format(activity.getResources().getString(R.string.my_apps), count);
        myAppsHeading.setText(heading);
    }

    /**
     * Opens the app when the install status is 1 and the package manager returns a launch intent
     * for it; in every other case the user is sent to the store page for the package.
     */
    public void checkAndInstall(String packageName) {
        int code = HtsUtility.getInstallStatus(packageName, activity);

        switch (code) {
            case 1:
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    activity.startActivity(launchIntent);
                } else {
                    //Here we launch the play store and prompt the user to download the app
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    activity.startActivity(intent);
                }
                break;
            default:
                //Here I launch the play store app and prompt the user to download it
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                activity.startActivity(intent);
                break;


        }
    }

    /**
     * The three callbacks run in a fixed order: onPreExecute on the UI thread fills
     * installedVersions, doInBackground fetches the online versions and onPostExecute compares the
     * two maps and rebuilds the updates list.
     */
    public class GetVersion extends AsyncTask<String, String, String> {

        /**
         * Fetches the store page for each package one after another, each with a 30 second
         * timeout, so the total time grows with the number of apps.
         */
        private void fetchOnlineVersions(String arr[]) {

            Log.d("UISetup", "sendReq: length: " + arr.length);
            String version = "";
            for (int i = 0; i < arr.length; i++) {
                try {

                    Document document = Jsoup.connect("https://play.google.com/store/apps/details?id=" + arr[i])
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com")
                            .get();

                    // Using Elements to get the class data
                    Elements elementsByClass = document.getElementsByClass("htlgb");

                    // The element at index 6 holds the version
                    version = elementsByClass.get(6).text();
                }

                catch (Exception e) {
                    version = null;
                    Log.d("connection error", e.toString());
                }
                Log.d("UISetup", "version : " + version);
                // The version is stored under packageNames.get(i) while the package came from
                // arr[i]; this pairs correctly because loadRecordsFromDb fills both in the same
                // row order.
                onlineVersions.put(packageNames.get(i), version);
            }
        }

        @Override
        protected void onPreExecute() {

            // Runs before the background work starts, so installedVersions is complete by the time
            // onPostExecute reads it.
            loadInstalledVersions();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Passes the package names in packageMap's insertion order, which is what
            // fetchOnlineVersions needs to match each result to packageNames.
            fetchOnlineVersions(packageMap.values().toArray(new String[0]));
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("UISetup", "online version:" + onlineVersions.toString());
            Log.d("UISetup", "Current Version:" + installedVersions.toString());
            SQLiteDatabase appInfoDb = activity.openOrCreateDatabase("AppinfoDB", Context.MODE_PRIVATE, null);
            // Builds a new list on each run, so an earlier run's entries are not carried over into
            // the updates list.
            updateModels = new ArrayList<UpdateModel>();
            int updateCount = 0;
            int availableCount = 0;
            for (int i = 0; i < packageNames.size(); i++) {
                Log.d("UISetup", "onPostExecute: desc:" + descriptions.get(packageNames.get(i)));
                // A null installed version makes an UNINSTALLED entry whatever the store returned.
                // Otherwise an entry is made only when the store version is known and differs as a
                // string: installed "3.0" against online "3.1" is an update, while a null online
                // version adds nothing.
                if (installedVersions.get(packageNames.get(i)) == null) {
                    updateModels.add(new UpdateModel(packageNames.get(i), descriptions.get(packageNames.get(i)), installedIcons.get(packageNames.get(i)), UpdateModel.UPDATE_TYPE.UNINSTALLED));
                    availableCount++;
                } else if (onlineVersions.get(packageNames.get(i)) != null &&
                        !onlineVersions.get(packageNames.get(i)).equals(installedVersions.get(packageNames.get(i)))) {
                    String packageName = packageMap.get(packageNames.get(i));
                    Log.d("UISetup", "update available for :" + packageName);
                    try {
                        activity.getPackageManager().getApplicationIcon(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    updateModels.add(new UpdateModel(packageNames.get(i), descriptions.get(packageNames.get(i)), installedIcons.get(packageNames.get(i)), UpdateModel.UPDATE_TYPE.UPDATE_AVAILABLE));
                    updateCount++;
                    try {
                        // Records the update in the app-info table by package name; a failed
                        // statement is logged and the loop goes on with the next app.
                        appInfoDb.execSQL("UPDATE appinfo set updateStatus='1' where package=?",
                                new Object[]{packageName});
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("UISetup", e.toString());
                    }
                }
            }
            appInfoDb.close();
            // A new adapter and click listener are set on every run, replacing those from the
            // previous refresh.
            updateAdapter = new CustomUpdateAdapter(activity, updateModels);
            updatesList.setAdapter(updateAdapter);
            updatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    logSelectContent("23", "smartplay_studio_home_screen_SAL_supported_app_update_clicked", "button_action");
                    // Maps the clicked row's app name back through packageMap to open that
                    // package's store page.
                    Intent playstore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageMap.get(updateAdapter.getItem(position).getName())));
                    activity.startActivity(playstore);
                }
            });
            // Shows the counts from this run in place of the zero counts set in setupUI.
            refreshAvailableAppsHeading(updateCount, availableCount);


        }
    }

    private void closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Needs gridAdapter and updatesList from setupUI, so it must not be called before setupUI.
     * Each call also starts another GetVersion task, including calls from the refresh button and
     * the package receiver.
     */
    public void setup() {
        items.clear();
        for (String app : packageNames) {
            // Only apps whose status is 1 go into the grid, the same status checkAndInstall uses
            // to try launching an app.
            int code = HtsUtility.getInstallStatus(packageMap.get(app), activity);
            switch (code) {
                case 1:
                    items.add(new Item(installedIcons.get(app), app));
                    break;
            }
        }

        updateMyAppsHeading(items.size());

        // gridAdapter was built over this same items list in setupUI, so notifying it shows the
        // rebuilt list.
        gridAdapter.notifyDataSetChanged();

        GetVersion getVersion = new GetVersion();
        getVersion.execute();

    }

    /**
     * The order of steps matters: the table is updated before it is read, the headings start at
     * zero before any counts exist, and updatesList is found before setup starts the task that
     * fills it.
     */
    public void setupUI() {
        activity.findViewById(R.id.icon_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        connStatusIcon = activity.findViewById(R.id.conn_status);
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerButton = activity.findViewById(R.id.drawerButton);
        navigationView = activity.findViewById(R.id.navigation_view);

        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawerIfClosed();
            }
        });

        // The initial icon comes from saved preferences. Later changes arrive through
        // updateUIReceiver.
        boolean connectionStatus = preferences.getBoolean("connectionStatus", false);
        if (connectionStatus) {
            String conn = preferences.getString("connectionType", "BT");
            int conntype = conn.equals("USB") ? R.drawable.connected_usb_graphics : R.drawable.connected_bt_graphics;
            connStatusIcon.setImageResource(conntype);
        } else {
            connStatusIcon.setImageResource(R.drawable.not_connected_graphics);
        }

        // Listens for connected and disconnected broadcasts and changes the status icon to match
        // while the screen is up.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hu.connected");
        filter.addAction("com.hu.disconnected");
        updateUIReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("com.hu.connected")) {
                    String conn = intent.getStringExtra("conn_type");
                    // A missing conn_type extra shows the Bluetooth icon, the same default the
                    // preferences lookup uses.
                    int conntype = conn != null && conn.equals("USB") ? R.drawable.connected_usb_graphics : R.drawable.connected_bt_graphics;

                    connStatusIcon.setImageResource(conntype);
                } else if (intent.getAction().equals("com.hu.disconnected")) {
                    connStatusIcon.setImageResource(R.drawable.not_connected_graphics);
                }


            }
        };
        activity.registerReceiver(updateUIReceiver, filter);


        // Runs before loadRecordsFromDb so the rows read below reflect this update.
        HtsUtility.updateDatabase(context);

        myAppsHeading = activity.findViewById(R.id.my_apps_heading);

        updateMyAppsHeading(0);

        availableAppsHeading = activity.findViewById(R.id.available_apps_heading);

        refreshAvailableAppsHeading(0, 0);

        loadRecordsFromDb();
        gridView = activity.findViewById(R.id.grid);

        // The adapter gets the items list that setup later clears and refills.
        gridAdapter = new CustomAdapter(activity, R.layout.custom_gridview, items);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                logSelectContent("22", "smartplay_studio_home_screen_SAL_supported_app_clicked", "button_action");
                // The grid position indexes items, whose name leads through packageMap to the
                // package to open or install.
                checkAndInstall(packageMap.get(items.get(position).getName()));
            }
        });

        updatesList = activity.findViewById(R.id.list_updates);
        setup();
        activity.findViewById(R.id.refesh_updates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setup();
            }
        });

        // Reruns setup whenever a package is added or removed, so the grid and updates list follow
        // installs done from the store pages.
        installReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    setup();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package-scheme data URI, so without this scheme the filter
        // would not match them.
        intentFilter.addDataScheme("package");
        {
            // A registration failure is caught and ignored, so the screen still loads but without
            // refreshing on installs.
            try {
                activity.registerReceiver(installReceiver, intentFilter);
                Log.i("UISetup", "installReceiver Broadcast Registered");
            } catch (Exception e) {

            }
        }

        ((TextView) activity.findViewById(R.id.app_version)).setText("1920-3.1.0");
        ((TextView) activity.findViewById(R.id.rel_date)).setText(activity.getResources().getString(R.string.releasedate));

        activity.findViewById(R.id.layout_my_vehicles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerIfOpen();
                Intent intent;
                // The authentication flag picks between the vehicles screen and registration; the
                // analytics event is logged only for the vehicles screen.
                if (AppPrefs.getInstance(activity).isAuthentication()) {
                    logSelectContent("21", "smartplay_studio_side_menu_my_vehicles_clicked", "button_action");
                    intent = new Intent(context, MyVehiclesActivity.class);
                } else {
                    intent = new Intent(context, PrimaryUserRegistrationActivity.class);
                }
                context.startActivity(intent);
            }
        });

        activity.findViewById(R.id.layout_stream).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerIfOpen();
                Intent intent = new Intent(context, StreamActivity.class);
                context.startActivity(intent);
            }
        });

        activity.findViewById(R.id.layout_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                closeDrawerIfOpen();
                // Starts the feedback screen 150 ms later, after the drawer has begun to close.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, FeedbackActivity.class);
                        context.startActivity(intent);
                    }
                }, 150);
            }
        });
        activity.findViewById(R.id.layout_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerIfOpen();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/FAQ/studio"));

                context.startActivity(intent);
            }
        });
        activity.findViewById(R.id.layout_tnc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawerIfOpen();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/terms/studio_index"));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Both receivers are unregistered, so this must be called only after setupUI registered them;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public void unregisterBroadcasts() {
        activity.unregisterReceiver(installReceiver);
        activity.unregisterReceiver(updateUIReceiver);
        Log.i("Broadcast", "install Reciever unregistered");
    }
}
