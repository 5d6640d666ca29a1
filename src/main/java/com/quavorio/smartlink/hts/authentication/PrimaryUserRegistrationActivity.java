/*
 * Lets a user identify a vehicle by either its VIN or its registration number, checks the entry
 * locally, then sends it AES-encrypted to the backend through ApiRequest. In registration mode a
 * successful check opens PhoneNumberActivity with the entered value. In add-vehicle mode, chosen
 * by the "isAddVehicle" intent extra, the request also carries the stored phone number, token and
 * user id; on success the vehicle data is saved to AppPrefs and the activity finishes with
 * RESULT_OK. Responses come back through onSuccess or onError, keyed by request id. Token-expiry
 * errors trigger one credential refresh, after which the original Next action is replayed.
 */
package com.quavorio.smartlink.hts.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.authentication.utils.AesCipher;
import com.quavorio.smartlink.hts.authentication.utils.RadioGroupPlus;
import com.quavorio.smartlink.hts.remotelinkmgr.CAoapNetworkMonitor;

import app.debug.HtsUtility;
import app.prefs.AppPrefs;
import app.prefs.InputValidator;

import org.json.JSONException;
import org.json.JSONObject;

import network.ApiCallback;
import network.ApiRequest;

/**
 * Passed as both constructor arguments of every ApiRequest it builds, so all three kinds of
 * request report back through the same onSuccess and onError pair.
 */
public class PrimaryUserRegistrationActivity extends Activity implements ApiCallback {
    private static final String TAG = PrimaryUserRegistrationActivity.class
            .getName();
    private Typeface typeface;
    private EditText vinEditText;
    private EditText regNumberEditText;
    private LinearLayout vinAlertLayout;
    private LinearLayout regAlertLayout;
    private RadioGroupPlus radioGroup;
    private Button nextButton;
    private TextView guestTextView;
    /**
     * Replaced on each showProgressDialog call, so the callbacks cancel whichever dialog was shown
     * most recently. The refresh-token request shows none, so its response cancels the dialog left
     * open by the request that triggered the refresh.
     */
    private Dialog progressDialog;
    private FirebaseAnalytics analytics;

    /**
     * Set only in registration mode, right after the validation request is sent.
     * openPhoneNumberActivity reads it to pick which field's text to pass on.
     */
    private boolean isVin;
    /**
     * Read from the intent in onCreate before initViews runs. It switches the header, the guest
     * link, which request Next sends and which analytics ids are logged.
     */
    private boolean isAddVehicle;
    /**
     * Becomes true after the first successful refresh and is never cleared, so each activity
     * instance refreshes credentials automatically at most once.
     */
    private boolean tokenRefreshed;


    /**
     * Sends request id 3 without showing a progress dialog. The onSuccess branch for id 3 stores
     * the returned credentials and calls onNextClicked again.
     */
    private void requestRefreshToken() {
        if (HtsUtility.isNetworkAvailable(this)) {
            JSONObject requestBody = new JSONObject();
            AppPrefs prefs = AppPrefs.getInstance(this);
            try {
                // If either stored value is empty, the body stays an empty object and the request
                // is still sent.
                if (!prefs.getRefreshToken().isEmpty() && !prefs.getUserId().isEmpty()) {
                    AesCipher aesCipher = AesCipher.getInstance();
                    String refreshToken = aesCipher.encrypt(prefs.getRefreshToken());
                    String userId = aesCipher.encrypt(prefs.getUserId());
                    requestBody.put("refreshToken", refreshToken);
                    requestBody.put("userId", userId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only key names are logged, never the encrypted values. For an empty body
            // JSONObject.names() returns null, so the log shows "null".
            Log.d(TAG, "Request Body keys = " + requestBody.names());
            ApiRequest request = new ApiRequest(this, this);
            request.sendRequest(requestBody, "https://backend.example/api/RefreshToken", 3 /* token request */);
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The entry must pass InputValidator and have at least four characters, counted before
     * upper-casing. For example, "AB12" passes and "AB1" fails.
     */
    private boolean isFieldValid(EditText editText) {
        return InputValidator.validateRequired(editText, true)
                && editText.getText().toString().length() >= 4;
    }


    /**
     * Depends on isAddVehicle already being set, because the header, back arrow and guest link are
     * configured from it.
     */
    private void initViews() {
        typeface = Typeface.createFromAsset(getAssets(),
                "fonts/openSans_semiBold.ttf");
        // Add-vehicle mode shows the header with a back arrow that calls onBackPressed, and hides
        // the logout icon.
        if (isAddVehicle) {
            findViewById(R.id.layout_header).setVisibility(View.VISIBLE);
            TextView titleTextView = findViewById(R.id.tv_header_title);
            titleTextView.setText(getString(R.string.add_a_vehicle));
            findViewById(R.id.iv_logout).setVisibility(View.GONE);
            ImageView backImageView = findViewById(R.id.iv_back);
            backImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } else {
            findViewById(R.id.layout_header).setVisibility(View.GONE);
        }
        vinEditText = findViewById(R.id.edit_text_vin);
        regNumberEditText = findViewById(R.id.edit_text_registration_number);
        vinAlertLayout = findViewById(R.id.layout_alert_vin);
        regAlertLayout = findViewById(R.id.layout_alert_reg);

        vinEditText.setTypeface(typeface);
        regNumberEditText.setTypeface(typeface);

        // The resend-OTP view is hidden on this screen in both modes.
        findViewById(R.id.tv_resend_otp).setVisibility(View.GONE);
        guestTextView = findViewById(R.id.tv_continue_as_guest);
        if(isAddVehicle){
            guestTextView.setVisibility(View.GONE);
        } else {
            guestTextView.setVisibility(View.VISIBLE);
            // The guest path opens CAoapNetworkMonitor and finishes this screen without validating
            // or sending anything.
            guestTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logEvent("10", "smartplay_studio_registration_screen_continue_as_guest_clicked", "button_action");
                    Intent intent = new Intent(PrimaryUserRegistrationActivity.this, CAoapNetworkMonitor.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        radioGroup  = findViewById(R.id.radio_group_plus);
        RadioButton vinRadioButton = findViewById(R.id.rb_vin);
        // VIN is preselected, so a Next tap before any other interaction validates the VIN field.
        vinRadioButton.setChecked(true);
        vinEditText.setHint(R.string.enter_vin);
        radioGroup.setOnCheckedChangeListener(new RadioGroupPlus.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroupPlus group, int checkedId) {
                Log.d(TAG, "RadioGroupPlus  onCheckedChanged:");
                // Switching the radio button clears the other field's text and hint, so only one
                // value is filled in when Next is pressed.
                switch (checkedId) {
                    case R.id.rb_vin:
                    {
                        regNumberEditText.setHint("");
                        regNumberEditText.setText("");
                        vinEditText.requestFocus();
                        vinEditText.setHint(R.string.enter_vin);
                    }
                    break;
                    case R.id.rb_reg:
                    {
                        regNumberEditText.requestFocus();
                        regNumberEditText.setHint(R.string.enter_registration_number);
                        vinEditText.setHint("");
                        vinEditText.setText("");
                    }
                    break;
                }
            }
        });

        // Logs the click with an id that depends on the mode before onNextClicked does the
        // validation and sends the request.
        nextButton = findViewById(R.id.button_next);
        nextButton.setTypeface(typeface);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAddVehicle){
                    logEvent("24", "smartplay_studio_add_vehicle_add_button_clicked", "button_action");
                } else {
                    logEvent("9", "smartplay_studio_registration_screen_next_button_clicked", "button_action");
                }
                onNextClicked();
            }
        });

        // Tapping into the registration field selects its radio button and clears the VIN field.
        // Focus and selection therefore stay in step even when the user skips the radio buttons.
        regNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    vinEditText.setHint("");
                    vinEditText.setText("");
                    regNumberEditText.setHint(R.string.enter_registration_number);
                    radioGroup.check(R.id.rb_reg);
                }
            }
        });

        // Mirror of the registration focus listener: focusing the VIN field clears the
        // registration entry and selects the VIN button.
        vinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    regNumberEditText.setHint("");
                    regNumberEditText.setText("");
                    vinEditText.setHint(R.string.enter_vin);
                    radioGroup.check(R.id.rb_vin);
                }
            }
        });
    }

    /**
     * The phone screen receives the field's current text and whether it was a VIN. This activity
     * is not finished, so Back returns here.
     */
    private void openPhoneNumberActivity() {
        Intent intent = new Intent(this, PhoneNumberActivity.class);
        intent.putExtra("isVin", isVin);
        EditText editText = isVin ? vinEditText : regNumberEditText;
        intent.putExtra("vinRegNumber", editText.getText().toString());
        startActivity(intent);
    }

    /**
     * All events go to Firebase as SELECT_CONTENT, with the id, name and type in the standard
     * parameters. analytics must already be assigned, which onCreate does before its first
     * logEvent.
     */
    private void logEvent(String id, String name, String type) {
        Log.d(TAG, "Calling Firebase");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Key is "vinNo" or "regNo", and the value arrives already upper-cased. The request goes out
     * as id 1. If encryption or JSON building throws, the exception is only printed: no dialog
     * appears and nothing is sent.
     */
    private void validateVinOrRegNumber(String key, String value) {
        if (HtsUtility.isNetworkAvailable(this)) {
            logEvent("25", "smartplay_studio_registration_screen_api_request", "API_request");
            try {
                JSONObject requestBody = new JSONObject();
                AesCipher aesCipher = AesCipher.getInstance();
                String vinRegNumber = aesCipher.encrypt(value);
                Log.d(TAG, "Number = " + value + "  Encrypted Value = " + vinRegNumber);
                requestBody.put(key, vinRegNumber);
                Log.d(TAG, "Request Body = " + requestBody.toString());
                // The dialog is shown only after the body is fully built, so a failure while
                // building never leaves a spinner open.
                showProgressDialog(getString(R.string.validating_vin_reg_no));
                ApiRequest request = new ApiRequest(this, this);
                request.sendRequest(requestBody, "https://backend.example/api/VinNoValidation", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from the Next button and again from onSuccess after a token refresh, reading the
     * fields' text at that moment. It first resets the other field's alert and tint, then either
     * flags the checked field in the alert colour or sends it.
     */
    private void onNextClicked() {
        if (R.id.rb_vin == radioGroup.getCheckedRadioButtonId()) {
            regAlertLayout.setVisibility(View.GONE);
            regNumberEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color), PorterDuff.Mode.SRC_ATOP);
            if (isFieldValid(vinEditText)) {
                vinAlertLayout.setVisibility(View.GONE);
                vinEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color), PorterDuff.Mode.SRC_ATOP);
                if (isAddVehicle) {
                    // Add-vehicle mode skips the validation call and sends the add request
                    // directly; isVin is left unchanged because nothing opens the phone screen in
                    // this mode.
                    addVehicle("vinNo", vinEditText.getText().toString().toUpperCase());
                } else {
                    validateVinOrRegNumber("vinNo", vinEditText.getText().toString().toUpperCase());
                    // Records which field was sent so that a later id-1 success passes the
                    // matching field to the phone screen.
                    isVin = true;
                }
            } else {
                vinAlertLayout.setVisibility(View.VISIBLE);
                vinEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color_alert), PorterDuff.Mode.SRC_ATOP);
            }
        } else if (R.id.rb_reg == radioGroup.getCheckedRadioButtonId()) {
            vinAlertLayout.setVisibility(View.GONE);
            vinEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color), PorterDuff.Mode.SRC_ATOP);
            if (isFieldValid(regNumberEditText)) {
                regAlertLayout.setVisibility(View.GONE);
                regNumberEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color), PorterDuff.Mode.SRC_ATOP);
                if (isAddVehicle) {
                    addVehicle("regNo", regNumberEditText.getText().toString().toUpperCase());
                } else {
                    validateVinOrRegNumber("regNo", regNumberEditText.getText().toString().toUpperCase());
                    isVin = false;
                }
            } else {
                regAlertLayout.setVisibility(View.VISIBLE);
                regNumberEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color_alert), PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            vinAlertLayout.setVisibility(View.VISIBLE);
            regAlertLayout.setVisibility(View.VISIBLE);
            regNumberEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color_alert), PorterDuff.Mode.SRC_ATOP);
            vinEditText.getBackground().setColorFilter(getResources().getColor(R.color.divider_color_alert), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Sends request id 2 with the encrypted login phone number, token, user id and the chosen key.
     * The stored token used here is the credential that the 2003/2004 refresh path replaces.
     */
    private void addVehicle(String key, String value) {
        if (HtsUtility.isNetworkAvailable(this)) {
            logEvent("35", "smartplay_studio_add_vehicle_screen_api_request", "API_request");
            try {
                JSONObject requestBody = new JSONObject();
                AesCipher aesCipher = AesCipher.getInstance();
                AppPrefs prefs = AppPrefs.getInstance(this);
                String vinRegNumber = aesCipher.encrypt(value);
                Log.d(TAG, "Number = " + value + "  Encrypted Value = " + vinRegNumber);
                requestBody.put("primaryPhoneNo", aesCipher.encrypt(prefs.getLoginPhoneNumber()));
                requestBody.put("token", aesCipher.encrypt(prefs.getToken()));
                requestBody.put("userId", aesCipher.encrypt(prefs.getUserId()));
                requestBody.put(key, vinRegNumber);
                Log.d(TAG, "Request Body keys = " + requestBody.names());
                showProgressDialog(getString(R.string.adding_vehicle));
                ApiRequest request = new ApiRequest(this, this);
                request.sendRequest(requestBody, "https://backend.example/api/AddVehicle", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses the authentication dialog layout with the success button hidden and the spinner
     * shown. Outside touches don't dismiss it, but the default back-key cancel still applies.
     */
    private void showProgressDialog(String message) {
        if (!isFinishing() && !isDestroyed()) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_authentication);
            progressDialog.getWindow().setBackgroundDrawable(new
                    ColorDrawable(Color.TRANSPARENT));
            progressDialog.setCanceledOnTouchOutside(false);
            TextView textView = progressDialog.findViewById(R.id.dialog_text);
            textView.setText(message);
            progressDialog.findViewById(R.id.btn_success).setVisibility(View.GONE);
            progressDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            progressDialog.show();
        }
    }

    /**
     * Same layout with the opposite visibility. Handler() with no arguments posts to the calling
     * thread's looper.
     */
    private void showSuccessDialog() {
        if (!isFinishing() && !isDestroyed()) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_authentication);
            dialog.getWindow().setBackgroundDrawable(new
                    ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);

            TextView textView = dialog.findViewById(R.id.dialog_text);
            textView.setText(R.string.vehicle_added_successfully);
            dialog.findViewById(R.id.btn_success).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.progress).setVisibility(View.GONE);
            dialog.show();
            // After 2000 ms the dialog closes, the response event is logged, RESULT_OK is set and
            // the activity finishes, so the caller receives the result only after the confirmation
            // has been shown.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                            logEvent("36", "smartplay_studio_add_vehicle_screen_api_response", "API_response");
                            setResult(RESULT_OK);
                            finish();
                        }
                    }, 2000);
        }
    }

    /**
     * Also reached from onSuccess whenever a required JSON key is missing. It always shows the
     * generic message; the server's own text is shown only on the failure path.
     */
    @Override
    public void onError(String error) {
        Log.d(TAG, "Error = " + error);
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.cancel();
        }
        HtsUtility.writeAuthLog(error);
        Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
    }

    // Request ids: 1 = VIN/registration validation, 2 = add vehicle, 3 = token refresh
    @Override
    public void onSuccess(JSONObject jsonObject, int requestId) {
        // A response without a "result" key throws JSONException and is handled by onError.
        Log.d(TAG, "Success, request id = " + requestId);
        try {
            if (jsonObject.getString("result").equalsIgnoreCase("success")) {
                if (requestId == 1) {
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                    logEvent("26", "smartplay_studio_registration_screen_api_response", "API_response");
                    openPhoneNumberActivity();
                } else if (requestId == 2) {
                    AppPrefs prefs = AppPrefs.getInstance(this);
                    // Stores both the raw response and the version produced by
                    // HtsUtility.formatVehicles before the success dialog is shown.
                    prefs.setMyVehicleResponse(jsonObject.toString());
                    String mmiData = HtsUtility.formatVehicles(jsonObject.toString());
                    prefs.setMmiResponse(mmiData);
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                    showSuccessDialog();
                } else if(requestId == 3){
                    AppPrefs prefs = AppPrefs.getInstance(this);
                    // Each key is required. If one is missing, the keys stored before it keep
                    // their new values, and onError runs instead of the replay.
                    prefs.setUserId(jsonObject.getString("userId"));
                    prefs.setToken(jsonObject.getString("token"));
                    prefs.setRefreshToken(jsonObject.getString("refreshToken"));
                    tokenRefreshed = true;
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                    // Replays the Next action so the request rejected with 2003/2004 is sent again
                    // using the newly stored credentials.
                    onNextClicked();
                } else {
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                }
            } else if (jsonObject.getString("result").equalsIgnoreCase("failure")) {
                // Error codes 2003 and 2004 start one token refresh, unless the refresh itself
                // failed (request id 3). The tokenRefreshed flag is never reset, so after a
                // successful refresh these errors only show the server's errorMsg.
                if(jsonObject.getString("error").equalsIgnoreCase("2003") || jsonObject.getString("error").equalsIgnoreCase("2004")){
                    if(!tokenRefreshed && requestId != 3){requestRefreshToken();}
                }
                // Error 2010 starts a fresh copy of this activity with no extras, so it opens in
                // registration mode. The dialog cancel and toast below still run for this
                // instance.
                if (jsonObject.getString("error").equalsIgnoreCase("2010")) {
                    startActivity(new Intent(this, PrimaryUserRegistrationActivity.class));
                    finish();
                }
                if (!isDestroyed()) {
                    progressDialog.cancel();
                }
                // A failure response must carry "errorMsg"; without it, JSONException routes to
                // onError.
                Toast.makeText(this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                HtsUtility.writeAuthLog(jsonObject.getString("errorMsg"));
            } else {
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.cancel();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onError(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_primary_user_registration);
        // Assigned before the screen-view logEvent below, which needs it.
        analytics = FirebaseAnalytics.getInstance(this);
        // BLUETOOTH_CONNECT is a runtime permission from Android 12 (API 31, S) onward. Request
        // code 10 is passed with the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED){
                Log.i("", "the permission not granted, testing");
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.BLUETOOTH_CONNECT"}, 10);
            }
        }
        Intent intent = getIntent();
        // Defaults to false, so an intent without the extra opens the registration flow.
        isAddVehicle = intent.getBooleanExtra("isAddVehicle", false);
        Log.d(TAG, "Is Add Vehicle = " + isAddVehicle);
        if (isAddVehicle) {
            // The screen-view event id depends on the mode, and initViews must run after
            // isAddVehicle is read.
            logEvent("8", "smartplay_studio_add_vehicle_screen", "screen");
        } else {
            logEvent("1", "smartplay_studio_registration_screen", "screen");
        }
        initViews();
    }
}
