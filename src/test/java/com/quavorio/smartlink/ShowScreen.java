/*
 * Launches the app's launcher activity under Robolectric and prints the view tree of whatever
 * screen it ends on. launch() builds each activity in turn, idles the virtual clock and follows
 * any activity it starts, for at most five hops. It then prints every shown view with its id,
 * text, hint, description and visible bounds, followed by any open dialog and the last toast. With
 * show.png set, the final decor view is drawn into a bitmap and written out as a PNG. main() runs
 * that one test through JUnitCore so the Robolectric runner sets up the Android environment.
 */
package com.quavorio.smartlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher would (the MAIN/LAUNCHER activity of the manifest) under
 * Robolectric and prints what its screen shows; -Dshow.png=FILE also saves a screenshot.
 * Not a surefire test (the name does not end in Test): run it with  mvn -q test-compile exec:exec@show
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreen {
    public static void main(String[] args) {
        // JUnitCore honours @RunWith, so the test runs in the sandbox defined by the @Config and
        // @GraphicsMode above.
        Result r = new JUnitCore().run(ShowScreen.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);   // the app may leave non-daemon threads behind
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = null;
        // follow a splash screen's startActivity (at most 5 hops)
        for (int hop = 0; intent != null && hop < 5; hop++) {
            // Builds the activity named in the intent; asSubclass throws if that class is not an
            // Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            a = Robolectric.buildActivity(cls, intent).setup().get();
            // Advances virtual time by show.millis (3600 ms by default) so a splash screen's
            // delayed startActivity fires; raise it for a longer splash.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.getLong("show.millis", 3600)));
            // getNextStartedActivity removes the intent it returns, so each hop sees only what the
            // latest activity started.
            intent = shadowOf(a).getNextStartedActivity();
            // An intent without a component cannot be mapped to a class in the app, so it is
            // printed and the loop stops on the current screen.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("STARTS (outside the app): " + intent);
                intent = null;
            }
        }
        View decor = a.getWindow().getDecorView();
        // xhdpi is 2 px per dp, so the configured 360x640 dp screen is 720x1280 px.
        System.out.println("SCREEN " + a.getClass().getName() + " \"" + a.getTitle() + "\" " + decor.getWidth() + "x" + decor.getHeight() + " px");
        dump(decor, "  ");
        // Only the most recent dialog is checked, and only if it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("DIALOG");
            dump(d.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("TOAST \"" + ShadowToast.getTextOfLatestToast() + "\"");

        String png = System.getProperty("show.png");
        if (png != null) {
            // The bitmap matches the decor view's size; NATIVE graphics mode makes draw() render
            // real pixels.
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG " + png);
        }
    }

    static void dump(View v, String indent) {
        // isShown is false if this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped together with its children.
        if (!v.isShown()) return;
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids made at runtime have no resource entry; for those the lookup throws and the id
            // is printed in hex.
            try { s.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (Resources.NotFoundException e) { s.append(" #0x").append(Integer.toHexString(v.getId())); }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text wins over hint; the hint is printed only for an empty field.
            if (t.getText().length() > 0) s.append(" \"").append(t.getText()).append('"');
            else if (t.getHint() != null) s.append(" hint=\"").append(t.getHint()).append('"');
        }
        if (v.getContentDescription() != null) s.append(" desc=\"").append(v.getContentDescription()).append('"');
        Rect r = new Rect();
        // The rectangle is in window coordinates and clipped by the parents; toShortString prints
        // it as [left,top][right,bottom].
        v.getGlobalVisibleRect(r);
        s.append(' ').append(r.toShortString());
        System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
