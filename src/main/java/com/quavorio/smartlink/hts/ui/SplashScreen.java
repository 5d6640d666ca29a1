/*
 * Shows the splash screen: it plays a bundled intro video and animates the app-name view while a
 * timer decides which screen comes next. onCreate schedules a Runnable on handler for 3.5 seconds
 * later. That Runnable reads the authentication flag from AppPrefs, starts either
 * PrimaryUserRegistrationActivity or CAoapNetworkMonitor, and finishes this activity. The video's
 * onPrepared callback starts playback and drives a two-step animation of appNameView. onDestroy
 * clears handler so the delayed navigation cannot fire after the activity is gone.
 */
package com.quavorio.smartlink.hts.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.prefs.AppPrefs;

import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.authentication.PrimaryUserRegistrationActivity;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;
import com.quavorio.smartlink.hts.ui.animation.ViewAnimationUtils;

public class SplashScreen extends Activity implements MediaPlayer.OnPreparedListener {

    private static final String TAG=SplashScreen.class.getSimpleName();
    private MutedVideoView videoView;
    private View appNameView;
    /**
     * Kept as a field so onDestroy can cancel the pending navigation Runnable.
     */
    private Handler handler;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                Intent intent;
                boolean isAuth = AppPrefs.getInstance(SplashScreen.this).isAuthentication();
                Log.d(TAG, "Is Auth = "+isAuth);

                if(!isAuth){
                    intent = new Intent(SplashScreen.this, PrimaryUserRegistrationActivity.class);
                }else{
                    intent = new Intent(SplashScreen.this, CAoapNetworkMonitor.class);
                }

                startActivity(intent);
                // Finishing removes the splash from the back stack, so pressing Back on the next
                // screen does not return here.
                finish();
            }
        }, 3500);

        videoView = findViewById(R.id.videoView1);
        appNameView = findViewById(R.id.reveal_app_name);

        // This android.resource URI points to the raw init_anim resource of this package by its
        // resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.init_anim);
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        // Playback and the name animation begin only once onPrepared is called.
        videoView.setOnPreparedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending Runnable, so leaving within 3.5 seconds does not
        // launch the next activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoView.start();

        // Posting defers the work until appNameView has been laid out, so getLeft and getTop
        // return real positions.
        appNameView.post(new Runnable() {
            @Override
            public void run() {
                int cx = appNameView.getLeft();
                int cy = appNameView.getTop();
                float radius = 0;

                // Start and end radius are both 0, so this 1000 ms animation changes no radius;
                // its end starts the real reveal below.
                Animator animator = ViewAnimationUtils.createCircularReveal(appNameView, cx, cy, radius, radius);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(1000);
                animator.start();

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        // The view is hidden, then shown again in the next post, so it reappears
                        // just as the growing reveal starts.
                        appNameView.setVisibility(View.INVISIBLE);
                        appNameView.post(new Runnable() {
                            @Override
                            public void run() {
                                appNameView.setVisibility(View.VISIBLE);

                                int cx =  appNameView.getLeft();
                                int cy =  appNameView.getTop();
                                // The final radius is the larger side, for example 400 for a 400
                                // by 120 view, and it grows from 0 over 1500 ms.
                                float radius = Math.max( appNameView.getWidth(),  appNameView.getHeight());

                                Animator animator = ViewAnimationUtils.createCircularReveal( appNameView, cx, cy, 0, radius);
                                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                                animator.setDuration(1500);
                                animator.start();
                            }
                        });
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });


            }
        });
    }
}
