/*
 * Tests the home screen, CAoapNetworkMonitor, and the screens it opens under Robolectric. Apps are
 * installed in the shadow package manager and versions set on PlayStore. The home screen compares
 * them off the main thread, writes one AppinfoDB row per known app and then sets a new adapter on
 * the updates list, which waitForNewAdapter polls for by identity. Connection broadcasts, package
 * removal, the drawer and the feedback and stream screens are then driven by clicks and
 * broadcasts, and each started intent is taken with next. Private fields and methods are reached
 * by reflection through get, set and the heading and database helpers.
 */
package com.quavorio.smartlink.hts.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.TextureView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quavorio.smartlink.CHTS;
import com.quavorio.smartlink.R;
import com.quavorio.smartlink.StreamActivity;
import com.quavorio.smartlink.hts.authentication.MyVehiclesActivity;
import com.quavorio.smartlink.hts.authentication.PrimaryUserRegistrationActivity;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;
import com.quavorio.smartlink.hts.ui.Models.Item;
import com.quavorio.smartlink.hts.ui.Models.UpdateModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import app.debug.FrameQueue;
import app.prefs.AppPrefs;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeListsAppsAndUpdatesAndOpensItsScreens() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // aha gets a launcher activity; navimaps has none, so opening it falls back to its store
        // page.
        install(pm, "com.quavorio.aha", "1.0", true);
        install(pm, "com.quavorio.navimaps", "2.0", false);
        PlayStore.start();
        PlayStore.setVersion("com.quavorio.navimaps", "2.1");   // installed 2.0: an update
        PlayStore.setVersion("com.quavorio.rca", "5.0");        // not installed: available only
        // aha is not on the store: its lookup fails, so no update is listed for it
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("connectionStatus", true)
                .putString("connectionType", "USB").commit();
        // An old appinfo table with one stale row and neither id nor updateStatus; column() later
        // queries both, so the screen must replace the table.
        SQLiteDatabase db = app.openOrCreateDatabase("AppinfoDB", 0, null);
        db.execSQL("CREATE TABLE appinfo (name VARCHAR)");
        db.execSQL("INSERT INTO appinfo VALUES ('stale')");

        ActivityController<CAoapNetworkMonitor> controller = Robolectric.buildActivity(CAoapNetworkMonitor.class).setup();
        CAoapNetworkMonitor home = controller.get();
        // Starting the home screen also starts the CHTS service.
        assertEquals(CHTS.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ListView updates = home.findViewById(R.id.list_updates);
        GridView grid = home.findViewById(R.id.grid);
        Adapter first = waitForNewAdapter(updates, null);

        // Rows ordered by id: the stale row is gone, and only navi maps, whose store version is
        // newer, is marked 1.
        assertEquals("aha,navi maps,rca|0,1,0", column(db, "name") + "|" + column(db, "updateStatus"));
        // My Apps counts installed apps; the second heading counts one update plus one uninstalled
        // app, and reads Apps and Updates because both counts are non-zero.
        assertEquals("My Apps (2)", text(home, R.id.my_apps_heading));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("aha", ((Item) grid.getAdapter().getItem(0)).getName());
        assertEquals(R.drawable.ahadownloaded, ((Item) grid.getAdapter().getItem(0)).getImageID());
        assertEquals("Apps and Updates (2)", text(home, R.id.available_apps_heading));
        assertEquals(2, first.getCount());
        assertRow(updates, 0, "navi maps", UpdateModel.UPDATE_TYPE.UPDATE_AVAILABLE, "Update");
        assertRow(updates, 1, "rca", UpdateModel.UPDATE_TYPE.UNINSTALLED, "Install");

        // A grid click on aha resolves to its launcher component through the filter added by
        // install.
        grid.performItemClick(null, 0, 0);
        assertEquals(new ComponentName("com.quavorio.aha", "com.quavorio.aha.Main"), next(home).getComponent());
        grid.performItemClick(null, 1, 1);   // no launcher activity: its Play page
        assertEquals(play("com.quavorio.navimaps"), next(home).getData());
        updates.performItemClick(null, 1, 1);
        assertEquals(play("com.quavorio.rca"), next(home).getData());

        ImageView conn = home.findViewById(R.id.conn_status);
        // Drawables are compared by the resource id they were created from.
        assertEquals(R.drawable.connected_usb_graphics, shadowOf(conn.getDrawable()).getCreatedFromResId());
        broadcast(new Intent("com.hu.disconnected"));
        assertEquals(R.drawable.not_connected_graphics, shadowOf(conn.getDrawable()).getCreatedFromResId());
        // A connected broadcast without conn_type shows the Bluetooth graphic; conn_type USB shows
        // the USB one.
        broadcast(new Intent("com.hu.connected"));
        assertEquals(R.drawable.connected_bt_graphics, shadowOf(conn.getDrawable()).getCreatedFromResId());
        broadcast(new Intent("com.hu.connected").putExtra("conn_type", "USB"));
        assertEquals(R.drawable.connected_usb_graphics, shadowOf(conn.getDrawable()).getCreatedFromResId());

        // The store version now equals the installed 2.0, so after refresh only rca remains and
        // the heading switches to Available Apps.
        PlayStore.setVersion("com.quavorio.navimaps", "2.0");
        // Counted before the refresh so the check below compares handles opened and closed by the
        // version check only.
        int open = openAppinfoDbs();
        home.findViewById(R.id.refesh_updates).performClick();
        Adapter second = waitForNewAdapter(updates, first);
        assertEquals(open, openAppinfoDbs());   // the version check closes the database it opened
        assertEquals("Available Apps (1)", text(home, R.id.available_apps_heading));
        assertEquals(1, second.getCount());

        pm.deletePackage("com.quavorio.aha");
        // The removal broadcast reloads both the grid and the update list; the heading then counts
        // two available apps and no updates.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.quavorio.aha")));
        assertEquals("My Apps (1)", text(home, R.id.my_apps_heading));
        assertEquals("navi maps", ((Item) grid.getAdapter().getItem(0)).getName());
        waitForNewAdapter(updates, second);
        assertEquals("Available Apps (2)", text(home, R.id.available_apps_heading));

        assertEquals("1920-3.1.0", text(home, R.id.app_version));
        assertEquals(app.getString(R.string.releasedate), text(home, R.id.rel_date));
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer slides open through a scroller; stepping the looper and computeScroll 40
        // times at 20 ms runs about 800 ms of animation to the end.
        home.findViewById(R.id.drawerButton).performClick();
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(home.findViewById(R.id.navigation_view)));

        // Until authentication is set in AppPrefs, My Vehicles sends the user to registration.
        home.findViewById(R.id.layout_my_vehicles).performClick();
        assertEquals(PrimaryUserRegistrationActivity.class.getName(), next(home).getComponent().getClassName());
        AppPrefs.getInstance(app).setAuthentication(true);
        home.findViewById(R.id.layout_my_vehicles).performClick();
        assertEquals(MyVehiclesActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.layout_faq).performClick();
        assertEquals(Uri.parse("http://help.example/FAQ/studio"), next(home).getData());
        home.findViewById(R.id.layout_tnc).performClick();
        assertEquals(Uri.parse("http://help.example/terms/studio_index"), next(home).getData());

        // The feedback screen opens after a 150 ms delay: nothing at 149 ms, then started one
        // millisecond later.
        home.findViewById(R.id.layout_feedback).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(149));
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, next(home)).setup().get();
        ListView variants = feedback.findViewById(R.id.list_feedback);
        assertEquals("Sedan", ((TextView) variants.getAdapter().getView(1, null, variants)).getText().toString());
        // Choosing the Sedan row builds a SENDTO mail intent addressed to that variant.
        variants.performItemClick(null, 1, 1);
        Intent mail = next(feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:sedan.feedback@quavorio.example"), mail.getData());

        home.findViewById(R.id.layout_stream).performClick();
        Intent streamIntent = next(home);
        assertEquals(StreamActivity.class.getName(), streamIntent.getComponent().getClassName());
        // Put in FrameQueue before the stream screen starts; the decoder must take it as its csd-0
        // data.
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42};
        set(FrameQueue.getInstance(), "frame", sps);
        ActivityController<StreamActivity> stream = Robolectric.buildActivity(StreamActivity.class, streamIntent).setup();
        TextureView texture = stream.get().findViewById(R.id.textureView);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Called by hand so the decoder is set up on this surface as when a real surface appears.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1920, 1080);
        MediaCodec decoder = (MediaCodec) get(stream.get(), "decoder");
        assertEquals(ByteBuffer.wrap(sps), decoder.getInputFormat().getByteBuffer("csd-0"));
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) get(stream.get(), "decodeTask");   // set once the decoder has started
        // Fills the cache now, so the null check after stop shows the decoder was stopped or
        // released.
        decoder.getInputBuffers();   // cached until the decoder is stopped or released
        stream.pause().stop();
        // Stopping the screen also clears the shared frame queue.
        assertNull(FrameQueue.getInstance().getFrame());
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);   // no frames: the cancelled loop still ends
        assertNull(get(decoder, "mCachedInputBuffers"));
        stream.restart();   // back on the screen: a new decoder on the same surface
        assertNotSame(decoder, get(stream.get(), "decoder"));
        stream.stop();

        home.findViewById(R.id.icon_close).performClick();
        assertTrue(home.isFinishing());
        // Completes the lifecycle so the home screen's teardown runs.
        controller.pause().stop().destroy();
    }

    @Test
    public void availableHeadingFollowsTheCounts() throws Exception {
        // No packages installed here, so everything PlayStore lists counts as available.
        PlayStore.start();
        CAoapNetworkMonitor home = Robolectric.buildActivity(CAoapNetworkMonitor.class).setup().get();
        waitForNewAdapter((ListView) home.findViewById(R.id.list_updates), null);
        assertEquals("Available Apps (3)", text(home, R.id.available_apps_heading));
        // Private, so it is invoked by reflection on the screen's uiSetup field with (updates,
        // available).
        Method refresh = UISetup.class.getDeclaredMethod("refreshAvailableAppsHeading", int.class, int.class);
        refresh.setAccessible(true);
        // One update count gives Updates, one available count gives Available Apps, both give Apps
        // and Updates with their sum; both zero also falls to Apps and Updates.
        int[][] counts = {{2, 0}, {0, 3}, {1, 3}, {0, 0}};
        String[] headings = {"Updates (2)", "Available Apps (3)", "Apps and Updates (4)", "Apps and Updates (0)"};
        for (int i = 0; i < counts.length; i++) {
            refresh.invoke(get(home, "uiSetup"), counts[i][0], counts[i][1]);
            assertEquals(headings[i], text(home, R.id.available_apps_heading));
        }
    }

    /**
     * Installs a package with the given version; with launcher set it also registers a
     * MAIN/LAUNCHER activity named pkg + ".Main" so a launch intent resolves.
     */
    private static void install(ShadowPackageManager pm, String pkg, String version, boolean launcher) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the registered receivers before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Waits until the list has an adapter other than old, compared by identity; a null old accepts
     * the first one set.
     */
    private static Adapter waitForNewAdapter(final ListView list, final Adapter old) throws InterruptedException {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return list.getAdapter() != null && list.getAdapter() != old;
            }
        });
        assertNotSame(old, list.getAdapter());
        return list.getAdapter();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 2000 passes of idle plus 5 ms, about ten seconds before failing.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Checks both the row's model and the label on the inflated row view.
     */
    private static void assertRow(ListView list, int position, String name, UpdateModel.UPDATE_TYPE type, String label) {
        UpdateModel model = (UpdateModel) list.getAdapter().getItem(position);
        assertEquals(name, model.getName());
        assertEquals(type, model.getUpdateType());
        TextView shown = list.getAdapter().getView(position, null, list).findViewById(R.id.update_type);
        assertEquals(label, shown.getText().toString());
    }

    private static String column(SQLiteDatabase db, String name) {
        StringBuilder values = new StringBuilder();
        // ORDER BY id fails if the table lacks an id column, so a table that was not replaced
        // makes this throw.
        Cursor cursor = db.rawQuery("SELECT " + name + " FROM appinfo ORDER BY id", null);
        while (cursor.moveToNext()) {
            values.append(values.length() == 0 ? "" : ",").append(cursor.getString(0));
        }
        cursor.close();
        return values.toString();
    }

    private static Uri play(String pkg) {
        return Uri.parse("https://play.google.com/store/apps/details?id=" + pkg);
    }

    private static Intent next(Activity activity) {
        // Takes the intent off the shadow's queue, so each call returns the next started activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Open handles to AppinfoDB. */
    private static int openAppinfoDbs() throws Exception {
        // getActiveDatabases is private and static, so it is read by reflection and invoked with a
        // null target.
        Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
        active.setAccessible(true);
        int n = 0;
        for (SQLiteDatabase db : (List<SQLiteDatabase>) active.invoke(null)) {
            n += db.isOpen() && db.getPath().endsWith("AppinfoDB") ? 1 : 0;
        }
        return n;
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Same lookup rule as get: the field must be declared on the object's own class.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
