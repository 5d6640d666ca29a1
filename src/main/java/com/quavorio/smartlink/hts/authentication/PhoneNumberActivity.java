/*
 * Collects a ten-digit phone number, requests an OTP from an authentication endpoint, and on a
 * successful reply stores the returned user id and tokens before opening the OTP screen. onCreate
 * reads the VIN-or-registration flag and number from the launching intent, then wires the views.
 * The Next button validates the input and calls requestOtp, which builds an encrypted JSON body,
 * shows a progress dialog and sends the request with this activity as the callback. The reply
 * arrives in onSuccess or onError, and each cancels the dialog while the activity is still alive.
 * User actions and API steps are also logged as Firebase select-content events.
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
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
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

public class PhoneNumberActivity extends Activity implements ApiCallback {

    private static final String TAG = PhoneNumberActivity.class.getName();
    private Typeface typeface;
    private Button nextButton;
    private EditText phoneEditText;
    private LinearLayout alertLayout;
    /**
     * Static, so one value is shared by every instance of this activity and stays set until the
     * next onCreate overwrites it; it decides whether the number is sent as vinNo or regNo.
     */
    private static boolean isVin;
    /**
     * Read from the launching intent; it is null when that extra is absent.
     */
    private String vinRegNumber;
    /**
     * Created only in showProgressDialog; the response callbacks cancel this same instance.
     */
    private Dialog progressDialog;
    private FirebaseAnalytics analytics;

    /**
     * The returned flag alone decides between sending the request and showing the alert.
     */
    private boolean isPhoneNumberValid(EditText phoneEditText) {
        return InputValidator.isTenDigitPhone(phoneEditText, true);
    }

    private void initViews() {
        typeface = Typeface.createFromAsset(getAssets(), "fonts/openSans_semiBold.ttf");
        alertLayout = findViewById(R.id.layout_alert_phone);
        phoneEditText = findViewById(R.id.edit_text_phone_number);
        phoneEditText.setTypeface(typeface);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only length above 10 is flagged while typing: 11 characters show the alert, and
                // 9 hide it. A number that is too short is caught only when Next runs the full
                // validation.
                if (s.length() > 10) {
                    alertLayout.setVisibility(View.VISIBLE);
                    phoneEditText.getBackground()
                            .setColorFilter(getResources().getColor(R.color.divider_color_alert),
                                    PorterDuff.Mode.SRC_ATOP);
                } else {
                    alertLayout.setVisibility(View.GONE);
                    phoneEditText.getBackground()
                            .setColorFilter(getResources().getColor(R.color.divider_color),
                                    PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The resend-OTP view is hidden on this screen, so Next is the only way to start a request
        // here.
        View otp = findViewById(R.id.tv_resend_otp);
        otp.setVisibility(View.GONE);

        View guest = findViewById(R.id.tv_continue_as_guest);
        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("11","smartplay_studio_phone_validation_screen_continue_as_guest_clicked","button_action");
                Intent intent = new Intent(PhoneNumberActivity.this, CAoapNetworkMonitor.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the network
                // monitor cannot return here; finish() also ends this activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });

        nextButton = findViewById(R.id.button_next);
        nextButton.setTypeface(typeface);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("12", "smartplay_studio_phone_validation_screen_next_button_clicked", "button_action");
                if (isPhoneNumberValid(phoneEditText)) {
                    // On valid input the divider goes back to its normal colour before the request
                    // starts.
                    phoneEditText.getBackground()
                            .setColorFilter(getResources().getColor(R.color.divider_color),
                                    PorterDuff.Mode.SRC_ATOP);
                    requestOtp();
                } else {
                    alertLayout.setVisibility(View.VISIBLE);
                    phoneEditText.getBackground()
                            .setColorFilter(getResources().getColor(R.color.divider_color_alert),
                                    PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

    }

    /**
     * The field is read again at the moment of success, and this activity is not finished, so Back
     * from the OTP screen returns here.
     */
    private void openOtpScreen() {
        Intent otpIntent = new Intent(PhoneNumberActivity.this, OTPActivity.class);
        String phoneNumber = phoneEditText.getText().toString();
        otpIntent.putExtra("loginPhoneNumber", phoneNumber);
        startActivity(otpIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        analytics = FirebaseAnalytics.getInstance(this);

        logEvent("2", "smartplay_studio_phone_validation_screen", "screen");
        // When the extra is missing the flag is false, so the registration-number field is used.
        isVin = getIntent().getBooleanExtra("isVin", false);
        vinRegNumber = getIntent().getStringExtra("vinRegNumber");
        Log.d(TAG, "isVin = " + isVin + " vinRegNum = " + vinRegNumber);
        initViews();

    }

    /**
     * Every event uses the SELECT_CONTENT type; only item id, name and content type tell them
     * apart. analytics must already be assigned, which onCreate does before its first call.
     */
    private void logEvent(String itemId, String itemName, String contentType){
        Log.d(TAG, "Calling Firebase");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void requestOtp() {
        // When there is no network, only a toast is shown: no dialog and no request.
        if (HtsUtility.isNetworkAvailable(this)) {
            logEvent("27", "smartplay_studio_phone_validation_screen_api_request", "API_response");
            JSONObject request = new JSONObject();
            String phoneNumber = phoneEditText.getText().toString();
            // The platform ANDROID_ID is sent as the device id.
            String androidId =
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceToken = AppPrefs.getInstance(this).getDeviceToken();
            // Only whether the token exists is logged, never its value.
            Log.d(TAG, "Device Token = " + (deviceToken != null ? "<present>" : "null"));
            // Without a device token nothing is sent; the case is written to the auth log and a
            // generic error toast is shown.
            if (deviceToken != null) {
                try {
                    // Every field of the request body is sent encrypted
                    AesCipher aesCipher = AesCipher.getInstance();
                    String encryptedPhoneNumber = aesCipher.encrypt(phoneNumber);
                    String encryptedDeviceId = aesCipher.encrypt(androidId);
                    String encryptedDeviceToken = aesCipher.encrypt(deviceToken);
                    request.put("phoneNo", encryptedPhoneNumber);
                    if (isVin) {
                        request.put("vinNo", aesCipher.encrypt(vinRegNumber));
                    } else {
                        request.put("regNo", aesCipher.encrypt(vinRegNumber));
                    }
                    request.put("appPackage", aesCipher.encrypt(getApplicationContext().getPackageName()));
                    request.put("appVersion", aesCipher.encrypt("1920-3.1.0"));
                    request.put("deviceId", encryptedDeviceId);
                    request.put("deviceToken", encryptedDeviceToken);
                    request.put("deviceType", aesCipher.encrypt("Android"));

                } catch (JSONException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }

                Log.d(TAG, "Request Body = " + request.toString());
                showProgressDialog();
                // Tag 1 is passed as the request id; onSuccess receives it but does not read it.
                new ApiRequest(PhoneNumberActivity.this, PhoneNumberActivity.this)
                        .sendRequest(request,
                                "https://api.example/api/Authentication", 1);

            } else {
                HtsUtility.writeAuthLog("Device token is null");
                Toast.makeText(PhoneNumberActivity.this,
                        getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }


    }

    private void showProgressDialog() {

        // The dialog is built only while the activity is alive, because showing a dialog on a
        // finishing or destroyed activity fails with a window token error.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog = new Dialog(PhoneNumberActivity.this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_authentication);
            // A transparent window background leaves only the layout's own content visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Touching outside does not dismiss the dialog; since it stays cancelable by default,
            // the back key can still close it.
            progressDialog.setCanceledOnTouchOutside(false);
            TextView textView = progressDialog.findViewById(R.id.dialog_text);
            textView.setText(R.string.sending_otp);

            // The same layout is reused for other states, so the success button is hidden and the
            // spinner is shown.
            progressDialog.findViewById(R.id.btn_success).setVisibility(View.GONE);
            progressDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            progressDialog.show();
        }
    }

    @Override
    public void onError(String response) {
        Log.d(TAG, "Error = " + response);
        // The dialog is cancelled only while the activity is alive; the auth log entry and the
        // toast happen either way.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.cancel();
        }
        HtsUtility.writeAuthLog(response);
        Toast.makeText(PhoneNumberActivity.this, getString(R.string.something_went_wrong),
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onSuccess(JSONObject response, int tagId) {
        Log.d(TAG, "Success = " + response.optString("result"));
        try {
            // Any result other than success or failure only closes the dialog, with no message. A
            // missing key in the response throws JSONException, which is caught below and
            // reported as an error.
            if (response.getString("result").equalsIgnoreCase("success")) {
                // Values are stored one by one and each getString throws when its key is missing.
                // For example, if userId exists but token does not, userId is already saved when
                // the failure goes to onError, and the OTP screen is not opened.
                AppPrefs appPrefs = AppPrefs.getInstance(PhoneNumberActivity.this);
                appPrefs.setUserId(response.getString("userId"));
                appPrefs.setToken(response.getString("token"));
                appPrefs.setRefreshToken(response.getString("refreshToken"));
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.cancel();
                }
                // Only after the tokens are stored and the dialog is closed is success logged and
                // the OTP screen opened.
                logEvent("28", "smartplay_studio_phone_validation_api_response", "API_response");
                openOtpScreen();
            } else if (response.getString("result").equalsIgnoreCase("failure")) {
                // The server's errorMsg is both shown and written to the auth log. If that key is
                // missing, the exception skips the cancel below, and onError then closes the
                // dialog instead.
                Toast.makeText(this, response.getString("errorMsg"),
                        Toast.LENGTH_SHORT).show();
                HtsUtility.writeAuthLog(response.getString("errorMsg"));
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.cancel();
                }
            } else {
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.cancel();
                }
            }

        } catch (JSONException exception) {
            exception.printStackTrace();
            // Passing the exception message to onError gives the same outcome as a failed request:
            // the dialog is cancelled, the message is logged and a generic toast is shown.
            onError(exception.getMessage());
        }
    }
}
