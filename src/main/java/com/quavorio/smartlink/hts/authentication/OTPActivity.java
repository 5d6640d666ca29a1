/*
 * Next checks the six-digit format locally, then either posts the encrypted token, user id, phone
 * number and code to the verify endpoint, or flashes an alert for 800 ms. The resend link posts
 * the encrypted token and user id. Every request goes through ApiRequest with this activity as its
 * callback, and the progress dialog shown before a request is cancelled in the reply handlers.
 * Error 2003 or 2004 triggers one token refresh; a successful refresh stores the new credentials
 * and repeats the verification. User actions and the verify request and reply are also logged as
 * analytics events.
 */
package com.quavorio.smartlink.hts.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.authentication.utils.AesCipher;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;

import org.json.JSONException;
import org.json.JSONObject;

import app.debug.HtsUtility;

import app.prefs.AppPrefs;
import app.prefs.InputValidator;

import network.ApiCallback;
import network.ApiRequest;

/**
 * OTP step of registration. The code sent to the phone number entered on PhoneNumberActivity is
 * checked by the server; on success the user counts as registered, the linked vehicles are stored
 * and the home screen opens. Built like AddUserOTPActivity: two resends, then the limit dialog.
 * Replies arrive in onSuccess or onError, told apart by requestId: 1 verify, 2 resend, 3 refresh.
 */
public class OTPActivity extends Activity implements ApiCallback {

    private static final String LOG_TAG = OTPActivity.class.getCanonicalName();

    private EditText otpEditText;
    private LinearLayout alertLayout;
    private TextView attemptsLeftText;
    private String loginPhoneNumber;
    /**
     * Resends made on this screen, like AddUserOTPActivity's; each new OTP screen starts with none.
     */
    private int resendCount = 0;
    private Dialog progressDialog;
    /**
     * Set after the first successful refresh and never cleared, so a later 2003 or 2004 reply on
     * this screen does not refresh again.
     */
    private boolean tokenRefreshed;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the add-user OTP layout; initViews hides its header.
        setContentView(R.layout.activity_add_user_otp);
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("3", "smartplay_studio_OTP_screen", "screen");
        loginPhoneNumber = getIntent().getStringExtra("loginPhoneNumber");
        initViews();
    }

    private void initViews() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/openSans_semiBold.ttf");
        // registration screens show no header
        findViewById(R.id.layout_header).setVisibility(View.GONE);
        alertLayout = findViewById(R.id.layout_alert_otp);
        attemptsLeftText = findViewById(R.id.tv_resend_otp_left_attempts);
        otpEditText = findViewById(R.id.edit_text_otp);
        otpEditText.setTypeface(typeface);

        Button nextButton = findViewById(R.id.button_next);
        nextButton.setTypeface(typeface);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("13", "smartplay_studio_OTP_screen_verify_button_clicked", "button_action");
                if (InputValidator.isSixDigitCode(otpEditText, true)) {
                    otpEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color), PorterDuff.Mode.SRC_ATOP);
                    validateOtp();
                } else {
                    alertLayout.setVisibility(View.VISIBLE);
                    otpEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color_alert), PorterDuff.Mode.SRC_ATOP);
                    // The alert and the alert-coloured underline revert after 800 ms on the main
                    // looper. Each invalid tap schedules its own revert.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertLayout.setVisibility(View.GONE);
                            otpEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color), PorterDuff.Mode.SRC_ATOP);
                        }
                    }, 800);
                }
            }
        });

        findViewById(R.id.tv_resend_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "Resend OTP Count = " + resendCount);
                logEvent("14", "smartplay_studio_OTP_screen_resend_OTP_clicked", "button_action");
                // Worked count: the first tap makes resendCount 1 and shows 2 attempts left, the
                // second makes it 2 and shows 1, and the third finds 2 and opens the limit dialog
                // without sending a request.
                if (resendCount >= 2) {
                    showResendLimitDialog();
                } else {
                    resendCount++;
                    updateAttemptsLeft(3 - resendCount);
                    attemptsLeftText.setVisibility(View.VISIBLE);
                    resendOtp();
                }
            }
        });
    }

    /**
     * Every event uses the select_content event name and is told apart by its item id and item
     * name.
     */
    private void logEvent(String itemId, String itemName, String contentType) {
        Log.d(LOG_TAG, "Calling Firebase");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void validateOtp() {
        if (HtsUtility.isNetworkAvailable(this)) {
            logEvent("29", "smartplay_studio_OTP_screen_api_request", "API_request");
            JSONObject jsonRequest = new JSONObject();
            // If an exception is thrown while the body is built, it is printed and the request is
            // still sent with the fields added before it.
            try {
                AesCipher aesCipher = AesCipher.getInstance();
                AppPrefs appPrefs = AppPrefs.getInstance(this);
                // Each field is encrypted on its own; because AesCipher uses a random IV, the same
                // value gives different text on each request.
                jsonRequest.put("token", aesCipher.encrypt(appPrefs.getToken()));
                jsonRequest.put("userId", aesCipher.encrypt(appPrefs.getUserId()));
                jsonRequest.put("phoneNo", aesCipher.encrypt(loginPhoneNumber));
                jsonRequest.put("otp", aesCipher.encrypt(otpEditText.getText().toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A new dialog object is made on every call, and the field keeps only the latest one,
            // which is the one cancelProgressDialog closes.
            showProgressDialog(getString(R.string.validating_otp));
            new ApiRequest(this, this).sendRequest(jsonRequest, "https://backend.example/api/ValidateOTP", 1);
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void resendOtp() {
        if (HtsUtility.isNetworkAvailable(this)) {
            JSONObject jsonRequest = new JSONObject();
            try {
                AesCipher aesCipher = AesCipher.getInstance();
                AppPrefs appPrefs = AppPrefs.getInstance(this);
                jsonRequest.put("token", aesCipher.encrypt(appPrefs.getToken()));
                jsonRequest.put("userId", aesCipher.encrypt(appPrefs.getUserId()));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            showProgressDialog(getString(R.string.resending_otp));
            new ApiRequest(this, this).sendRequest(jsonRequest, "https://backend.example/api/resendOTP", 2);
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshToken() {
        if (HtsUtility.isNetworkAvailable(this)) {
            JSONObject jsonRequest = new JSONObject();
            AppPrefs appPrefs = AppPrefs.getInstance(this);
            try {
                // When either stored value is empty, the body stays empty but is still sent.
                if (!appPrefs.getRefreshToken().isEmpty() && !appPrefs.getUserId().isEmpty()) {
                    AesCipher aesCipher = AesCipher.getInstance();
                    jsonRequest.put("refreshToken", aesCipher.encrypt(appPrefs.getRefreshToken()));
                    jsonRequest.put("userId", aesCipher.encrypt(appPrefs.getUserId()));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No progress dialog is shown for the refresh.
            new ApiRequest(this, this).sendRequest(jsonRequest, "https://backend.example/api/RefreshToken", 3);
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateAttemptsLeft(int numberOfAttemptsLeft) {
        // getQuantityString picks the plural form for the count and also formats the count into
        // the text.
        attemptsLeftText.setText(getResources().getQuantityString(R.plurals.numberOfAttepmtsLeft, numberOfAttemptsLeft, numberOfAttemptsLeft));
    }

    private void showProgressDialog(String text) {
        // Skipped while the activity is finishing or destroyed, since its window can no longer
        // host a dialog.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_authentication);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setCanceledOnTouchOutside(false);
            ((TextView) progressDialog.findViewById(R.id.dialog_text)).setText(text);
            progressDialog.findViewById(R.id.btn_success).setVisibility(View.GONE);
            progressDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            progressDialog.show();
        }
    }

    /**
     * OK resets the count and closes this screen, going back to the previous one. Cancel keeps the
     * screen and shows zero attempts left; resendCount stays 2, so the next tap opens this dialog
     * again.
     */
    private void showResendLimitDialog() {
        final Dialog resendDialog = new Dialog(this);
        resendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resendDialog.setContentView(R.layout.dialog_resend_otp);
        resendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resendDialog.setCanceledOnTouchOutside(false);
        resendDialog.findViewById(R.id.layout_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCount = 0;
                resendDialog.dismiss();
                finish();
            }
        });
        resendDialog.findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendDialog.dismiss();
                updateAttemptsLeft(0);
            }
        });
        resendDialog.show();
    }

    private void cancelProgressDialog() {
        // Replies can arrive after the user has left the screen; the guards skip the cancel then.
        if (!isFinishing() && !isDestroyed() && progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onError(String errorMsg) {
        Log.d(LOG_TAG, "Error = " + errorMsg);
        cancelProgressDialog();
        HtsUtility.writeAuthLog(errorMsg);
        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(JSONObject response, int requestId) {
        Log.d(LOG_TAG, "Success, request id = " + requestId);
        try {
            // result is compared without regard to case; a reply without result throws and ends in
            // onError.
            if (response.getString("result").equalsIgnoreCase("success")) {
                cancelProgressDialog();
                // On verify success the app stores the login state, the phone number, the raw
                // reply and a formatted copy. It then opens CAoapNetworkMonitor in a new task that
                // clears the old one, so the registration screens cannot be returned to.
                if (requestId == 1) {
                    AppPrefs appPrefs = AppPrefs.getInstance(this);
                    appPrefs.setAuthentication(true);
                    appPrefs.setLoginPhoneNumber(loginPhoneNumber);
                    // This raw reply is what MyVehiclesActivity later parses for linkedVehicles.
                    appPrefs.setMyVehicleResponse(response.toString());
                    appPrefs.setMmiResponse(HtsUtility.formatVehicles(response.toString()));
                    logEvent("30", "smartplay_studio_OTP_screen_api_response", "API_response");
                    Intent intent = new Intent(this, CAoapNetworkMonitor.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (requestId == 3) {
                    AppPrefs appPrefs = AppPrefs.getInstance(this);
                    appPrefs.setUserId(response.getString("userId"));
                    appPrefs.setToken(response.getString("token"));
                    appPrefs.setRefreshToken(response.getString("refreshToken"));
                    tokenRefreshed = true;
                    validateOtp();
                }
            } else if (response.getString("result").equalsIgnoreCase("failure")) {
                // Errors 2003 and 2004 lead to at most one refresh per screen: never once
                // tokenRefreshed is set, and never in reply to the refresh itself.
                if (response.getString("error").equalsIgnoreCase("2003") ||
                        response.getString("error").equalsIgnoreCase("2004")) {
                    if (!tokenRefreshed && requestId != 3) {
                        refreshToken();
                    }
                } else if (response.getString("error").equalsIgnoreCase("2010")) {
                    cancelProgressDialog();
                    startActivity(new Intent(this, PrimaryUserRegistrationActivity.class));
                    finish();
                }
                // Every failure reply, whatever its code, ends with the server's errorMsg shown
                // and written to the auth log.
                cancelProgressDialog();
                Toast.makeText(this, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                HtsUtility.writeAuthLog(response.getString("errorMsg"));
            } else {
                // Any result other than success or failure is treated as a generic error.
                cancelProgressDialog();
                Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(e.getMessage());
        }
    }
}
