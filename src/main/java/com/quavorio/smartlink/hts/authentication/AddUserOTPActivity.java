/*
 * OTP step of adding a secondary user. Once the OTP field passes validation, it sends a save
 * request (requestId 1) with nine AesCipher-encrypted values: the stored token and user id, the
 * details received from AddUserDialogActivity, and the OTP. A successful save stores the returned
 * vehicle data in AppPrefs, shows a confirmation for two seconds, then opens MyVehiclesActivity.
 * The resend link (requestId 2) works twice per screen, tracked by resendCount, after which a
 * dialog offers to leave. Error 2003 or 2004 triggers a token refresh (requestId 3) followed by a
 * new save, while screen opens and button taps are reported through logEvent.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.authentication.utils.AesCipher;

import org.json.JSONException;
import org.json.JSONObject;

import app.debug.HtsUtility;

import app.prefs.AppPrefs;
import app.prefs.InputValidator;

import network.ApiCallback;
import network.ApiRequest;

/**
 * OTP step of adding a secondary user. It sends the entered OTP together with every user detail.
 * The user may resend the OTP twice before being offered the choice to leave. Replies arrive in
 * onSuccess or onError, told apart by requestId: 1 save, 2 resend, 3 refresh.
 */
public class AddUserOTPActivity extends Activity implements ApiCallback {

    private static final String LOG_TAG = AddUserOTPActivity.class.getCanonicalName();

    private Button nextButton;
    private EditText otpEditText;
    private LinearLayout alertLayout;
    private Typeface typeface;
    private TextView attemptsLeftText;
    /**
     * Read from the starting intent in onCreate and sent encrypted in every save request,
     * including the one repeated after a token refresh.
     */
    private String secondaryUserMobile, primaryUserMobile, vinNumber, fullName, email, relationship;
    /**
     * Resends made on this screen; each new OTP screen starts with none.
     */
    private int resendCount = 0;
    /**
     * Holds the dialog from the latest showProgressDialog call; onSuccess and onError cancel it.
     */
    private Dialog progressDialog;
    /**
     * Set true only after a refresh succeeds, so later 2003 or 2004 errors show a message instead
     * of starting another refresh.
     */
    private boolean tokenRefreshed;
    /**
     * Must be assigned before the first logEvent call, which uses it directly.
     */
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_otp);
        // Runs before logEvent on the next line, since logEvent needs the analytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        logEvent("6","smartplay_studio_add_user_OTP_screen","screen");
        secondaryUserMobile = getIntent().getExtras().getString("secondaryUserMobile", null);
        primaryUserMobile = getIntent().getExtras().getString("primaryUserMobile", null);
        vinNumber = getIntent().getExtras().getString("vinNumber", null);
        // The default here is the field itself, which is still null at this point, so a missing
        // key gives null as for the other extras.
        fullName = getIntent().getExtras().getString("fullName", fullName);
        email = getIntent().getExtras().getString("email", null);
        relationship = getIntent().getExtras().getString("relationship", null);
        initViews();
    }

    /**
     * This method will initialize the views used in UI
     */
    private void initViews() {
        // Loads the typeface from assets; it is applied to the OTP field and the Next button.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/openSans_semiBold.ttf");
        alertLayout = findViewById(R.id.layout_alert_otp);
        ((TextView) findViewById(R.id.tv_header_title)).setText(getString(R.string.add_a_user));
        // The logout icon in the shared header is hidden on this screen.
        findViewById(R.id.iv_logout).setVisibility(View.GONE);
        attemptsLeftText = findViewById(R.id.tv_resend_otp_left_attempts);
        otpEditText = findViewById(R.id.edit_text_otp);
        otpEditText.setTypeface(typeface);

        nextButton = findViewById(R.id.button_next);
        nextButton.setTypeface(typeface);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("18","smartplay_studio_add_user_OTP_screen_verify_button_clicked", "button_action");
                //Validate OTP and call API for verifying OTP
                if(validateOtp(otpEditText)){
                    otpEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color), PorterDuff.Mode.SRC_ATOP);
                    saveSecondaryUser();
                }
                else{
                    alertLayout.setVisibility(View.VISIBLE);
                    otpEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color_alert), PorterDuff.Mode.SRC_ATOP);
                    // After 800 ms the alert is hidden and the normal colour restored, on the main
                    // looper, so the warning only flashes.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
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
                Log.d(LOG_TAG,"Resend OTP Count = "+resendCount);
                logEvent("19","smartplay_studio_add_user_OTP_screen_resend_OTP_clicked", "button_action");
                // Example: the first tap raises resendCount to 1 and shows 3-1=2 attempts left,
                // and the second raises it to 2 and shows 1. A third tap finds 2, opens the limit
                // dialog and sends nothing. The count rises before resendOtp checks the network,
                // so an offline tap still uses a resend.
                if (resendCount >= 2) {
                    showResendLimitDialog();
                } else {
                    resendCount++;
                    updateAttemptsLeft(3-resendCount);
                    attemptsLeftText.setVisibility(View.VISIBLE);
                    resendOtp();
                }
            }
        });
        ImageView backButton = findViewById(R.id.iv_back);
        backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("20","smartplay_studio_add_user_OTP_screen_back_button_clicked", "button_action");
                // Back goes through the activity's normal back handling, just like the system Back
                // key.
                onBackPressed();
            }
        });
    }

    /**
     * Sends a select_content event to Firebase Analytics.
     *
     * @param item_id           Item ID for the event
     * @param item_name         Item Name for the event
     * @param item_content_type Content type for the event
     */

    private void logEvent(String item_id, String item_name, String item_content_type) {
        Log.d(LOG_TAG, "Calling Firebase");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, item_content_type);
        // Every event is sent as SELECT_CONTENT, told apart only by the three string params.
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * This method will validate OTP.
     */
    private boolean validateOtp(EditText otpEditText) {
        // A false result here makes the Next handler flash the alert instead of calling
        // saveSecondaryUser.
        return InputValidator.validateRequired(otpEditText, true);
    }

    /**
     * This method will call API to validate entered OTP and save secondary user in DB.
     */

    private void saveSecondaryUser() {
        if(HtsUtility.isNetworkAvailable(this)) {
            // The request event is logged only when the network check passes.
            logEvent("33","smartplay_studio_add_user_OTP_screen_api_request","API_request");
            JSONObject jsonRequest = new JSONObject();
            try {
                AesCipher aesCipher = AesCipher.getInstance();
                AppPrefs appPrefs = AppPrefs.getInstance(this);

                Log.d(LOG_TAG,"Primary Phone Number = " + primaryUserMobile  + "  Encrypted Value = " + aesCipher.encrypt(primaryUserMobile));
                Log.d(LOG_TAG,"USER ID = " + appPrefs.getUserId()  + "  Encrypted Value = " + aesCipher.encrypt(appPrefs.getUserId()));

                // The OTP is read from the field at send time, so a retry after a token refresh
                // sends whatever the field holds then.
                jsonRequest.put("token", aesCipher.encrypt(appPrefs.getToken()));
                jsonRequest.put("userId", aesCipher.encrypt(appPrefs.getUserId()));
                jsonRequest.put("secondaryPhoneNo", aesCipher.encrypt(secondaryUserMobile));
                jsonRequest.put("primaryPhoneNo", aesCipher.encrypt(primaryUserMobile));
                jsonRequest.put("vinNo", aesCipher.encrypt(vinNumber));
                jsonRequest.put("fullName", aesCipher.encrypt(fullName));
                jsonRequest.put("email", aesCipher.encrypt(email));
                jsonRequest.put("relationship", aesCipher.encrypt(relationship));
                jsonRequest.put("otp", aesCipher.encrypt(otpEditText.getText().toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The dialog opens after the body is built and just before the request is sent.
            showProgressDialog(getResources().getString(R.string.validating_otp));
            Log.d(LOG_TAG,"Request Body = "+jsonRequest.toString());
            ApiRequest apiRequest = new ApiRequest(this,this);
            // requestId 1 routes the reply to the save branch of onSuccess.
            apiRequest.sendRequest(jsonRequest, "https://backend.example/api/SaveSecondaryUser", 1);
        }
        else{
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method will called when user wants to resend OTP
     */
    private void resendOtp() {
        if(HtsUtility.isNetworkAvailable(this)) {
            JSONObject jsonRequest = new JSONObject();
            try {
                AesCipher aesCipher = AesCipher.getInstance();
                AppPrefs appPrefs = AppPrefs.getInstance(this);
                // Only the credentials are sent; the phone numbers and other details are not part
                // of the resend body.
                jsonRequest.put("token", aesCipher.encrypt(appPrefs.getToken()));
                jsonRequest.put("userId", aesCipher.encrypt(appPrefs.getUserId()));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG,"Request Body = "+jsonRequest.toString());
            showProgressDialog(getResources().getString(R.string.resending_otp));
            ApiRequest apiRequest = new ApiRequest(this,this);
            // requestId 2: on success only the progress dialog is closed. The OTP screen stays open
            // for the new code.
            apiRequest.sendRequest(jsonRequest, "https://backend.example/api/resendOTP", 2);
        }
        else{
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method will update number of attempts left
     *
     * @param numberOfAttemptsLeft number of attempts left for the user
     */
    private void updateAttemptsLeft(int numberOfAttemptsLeft) {
        // The plural form is chosen by the count, and the same count fills the format argument;
        // updateAttemptsLeft(2) shows the two-attempts text.
        String s = getResources().getQuantityString(R.plurals.numberOfAttepmtsLeft, numberOfAttemptsLeft, numberOfAttemptsLeft);
        attemptsLeftText.setText(s);
    }

    private void showProgressDialog(String text) {
        // When the activity is finishing or destroyed, the dialog from the previous call is
        // cancelled and no new one is created.
        if (isFinishing() || isDestroyed()) {
            progressDialog.cancel();
            return;
        }
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_authentication);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);

        TextView textView = progressDialog.findViewById(R.id.dialog_text);
        textView.setText(text);

        progressDialog.findViewById(R.id.btn_success).setVisibility(View.GONE);
        progressDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        progressDialog.show();
    }

    /**
     * This method will show an option dialog if user exceeds number of attempts to resend OTP
     */
    private void showResendLimitDialog() {
        // This dialog is local and is shown on every tap once the limit is reached.
        final Dialog resendDialog = new Dialog(this);
        resendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        resendDialog.setContentView(R.layout.dialog_resend_otp);
        resendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resendDialog.setCanceledOnTouchOutside(false);

        resendDialog.findViewById(R.id.layout_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK resets the count, then this screen closes.
                resendCount = 0;
                // Dismissing before finish() keeps the dialog from outliving its activity's
                // window.
                resendDialog.dismiss();
                finish();
            }
        });

        resendDialog.findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel keeps the screen open and shows zero attempts left, but resendCount stays
                // at 2, so a later tap reopens this dialog.
                resendDialog.dismiss();
                updateAttemptsLeft(0);
            }
        });
        resendDialog.show();
    }

    private void showUserAddedDialog() {
        // Nothing is shown, and the screen stays open, if the activity is already finishing or
        // destroyed.
        if (!isFinishing() && !isDestroyed()) {
            final Dialog userAddedDialog = new Dialog(this);
            userAddedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            userAddedDialog.setContentView(R.layout.dialog_authentication);
            userAddedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            userAddedDialog.setCanceledOnTouchOutside(false);

            TextView textView = userAddedDialog.findViewById(R.id.dialog_text);
            textView.setText(R.string.user_added);

            // Same layout as the progress dialog, but with the success button shown and the
            // spinner hidden.
            userAddedDialog.findViewById(R.id.btn_success).setVisibility(View.VISIBLE);
            userAddedDialog.findViewById(R.id.progress).setVisibility(View.GONE);

            userAddedDialog.show();
            // After 2000 ms the confirmation closes, the response event is logged,
            // MyVehiclesActivity opens and this screen finishes.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    userAddedDialog.cancel();
                    logEvent("34","smartplay_studio_add_user_OTP_screen_api_response","API_response");
                    Intent myVehicleIntent = new Intent(AddUserOTPActivity.this, MyVehiclesActivity.class);
                    startActivity(myVehicleIntent);
                    finish();
                }
            }, 2000);
        }
    }

    @Override
    public void onError(String errorMsg) {
        Log.d(LOG_TAG, "Error = " + errorMsg);
        // Cancelling is skipped once the activity is finishing or destroyed; the raw message goes
        // only to the auth log.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.cancel();
        }
        HtsUtility.writeAuthLog(errorMsg);
        Toast.makeText(this,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(JSONObject response, int requestId) {
        Log.d(LOG_TAG, "Success \n Request Id = "+requestId);
        try {
            // requestId 1: save secondary user, 2: resend OTP, 3: refresh token
            if(response.getString("result").equalsIgnoreCase("success")) {
                if (requestId == 1) {
                    AppPrefs appPrefs = AppPrefs.getInstance(this);
                    // Both the raw response and the form produced by HtsUtility.formatVehicles are
                    // stored before the screen moves on.
                    appPrefs.setMyVehicleResponse(response.toString());
                    String mmiResponse = HtsUtility.formatVehicles(response.toString());
                    appPrefs.setMmiResponse(mmiResponse);
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                    showUserAddedDialog();
                }
                else if (requestId == 3) {
                    AppPrefs appPrefs = AppPrefs.getInstance(this);
                    // The new credentials are stored before saveSecondaryUser reads them back from
                    // AppPrefs.
                    appPrefs.setUserId(response.getString("userId"));
                    appPrefs.setToken(response.getString("token"));
                    appPrefs.setRefreshToken(response.getString("refreshToken"));
                    tokenRefreshed = true;
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                    // Repeats the save with the refreshed token and opens a new progress dialog.
                    saveSecondaryUser();
                }
                else {
                    // Reached by requestId 2, the resend reply. Nothing is sent again; only the
                    // dialog closes.
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                }
            }
            else if(response.getString("result").equalsIgnoreCase("failure")) {
                // 2003 or 2004 starts a refresh only if none has succeeded yet and the failed
                // request was not the refresh itself. The dialog is still closed and errorMsg
                // still shown below.
                if(response.getString("error").equalsIgnoreCase("2003") ||
                        response.getString("error").equalsIgnoreCase("2004")) {
                    // Example: a save fails with 2003, so a refresh is sent with requestId 3; its
                    // success stores the new credentials, sets tokenRefreshed and saves again. If
                    // that save fails with 2004, no second refresh starts and errorMsg is shown.
                    if (!tokenRefreshed && requestId != 3) {
                        refreshToken();
                    }
                }
                else if(response.getString("error").equalsIgnoreCase("2010")){
                    // The cancel below runs after this finish() as well, since it only skips a
                    // destroyed activity; the toast still shows.
                    startActivity(new Intent(AddUserOTPActivity.this, PrimaryUserRegistrationActivity.class));
                    finish();
                }
                // Unlike the other branches, this check ignores isFinishing, so the dialog is
                // cancelled even right after the finish() above.
                if (!isDestroyed()) {
                    progressDialog.cancel();
                }
                Toast.makeText(this, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                HtsUtility.writeAuthLog(response.getString("errorMsg"));
            }
            else {
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.cancel();
                }
                Toast.makeText(this,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A missing "result", "error" or "errorMsg" key throws here and skips the rest of the
            // handling; it is then reported as an error.
            e.printStackTrace();
            // Parse failures take the same path as transport errors: the dialog is cancelled if
            // alive, the message is logged and a generic toast is shown.
            onError(e.getMessage());
        }
    }

    /**
     * Refresh Token Api
     */
    private void refreshToken() {
        if (HtsUtility.isNetworkAvailable(this)) {
            JSONObject jsonRequest = new JSONObject();
            AppPrefs appPrefs = AppPrefs.getInstance(this);

            try {
                // Both keys are added only when the stored refresh token and user id are
                // non-empty; otherwise an empty JSON object is sent.
                if(!appPrefs.getRefreshToken().isEmpty() && !appPrefs.getUserId().isEmpty()) {
                    AesCipher aesCipher = AesCipher.getInstance();
                    String cipherRefreshToken = aesCipher.encrypt(appPrefs.getRefreshToken());
                    String cipherUserId = aesCipher.encrypt(appPrefs.getUserId());

                    jsonRequest.put("refreshToken", cipherRefreshToken);
                    jsonRequest.put("userId", cipherUserId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(LOG_TAG,"Request Body = "+jsonRequest.toString());
            ApiRequest apiRequest = new ApiRequest(this,this);
            // requestId 3 routes the reply to the refresh branch. That branch stores the new
            // credentials and then resends the save request.
            apiRequest.sendRequest(jsonRequest, "https://backend.example/api/RefreshToken", 3);
        } else {
            // When offline no refresh is sent, so the failed save is not retried and only the
            // earlier error message remains.
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }
}
