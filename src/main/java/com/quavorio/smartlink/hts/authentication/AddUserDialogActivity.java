/*
 * Shows the details of a user about to be added and, on Confirm, sends an add request with the
 * stored token, the stored user id and the primary phone number, each encrypted with AesCipher.
 * Replies arrive in onSuccess or onError, where requestId 1 marks the add request and 3 a token
 * refresh. Error 2003 or 2004 starts a refresh; on its success the new credentials go into
 * AppPrefs and the add request is sent again. A successful add passes the six details taken from
 * the starting intent to AddUserOTPActivity and closes this screen, while error 2010 opens
 * PrimaryUserRegistrationActivity instead.
 */
package com.quavorio.smartlink.hts.authentication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.authentication.utils.AesCipher;

import org.json.JSONException;
import org.json.JSONObject;

import app.debug.HtsUtility;

import app.prefs.AppPrefs;

import network.ApiCallback;
import network.ApiRequest;

/**
 * Confirmation screen for adding a secondary user. Confirm sends the add request, and on success
 * every detail is handed on to AddUserOTPActivity. Replies from both requests arrive in onSuccess
 * or onError, told apart by the requestId given to sendRequest.
 */
public class AddUserDialogActivity extends Activity implements ApiCallback {

    private static final String LOG_TAG = AddUserDialogActivity.class.getCanonicalName();

    /**
     * Filled from the starting intent in onCreate, and null when an extra is absent; all six are
     * forwarded to the OTP screen after a successful add.
     */
    private String fullName, email, mobile, relationship, primaryPhoneNumber, vinNumber;
    /**
     * Holds the dialog from the latest showProgressDialog call; each reply handler cancels it.
     */
    private Dialog progressDialog;
    /**
     * Set true only after a refresh succeeds; from then on 2003 or 2004 shows the error instead of
     * refreshing again, so add and refresh cannot repeat each other without end.
     */
    private boolean tokenRefreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_dialog);
        // The starting intent must carry an extras bundle, since getExtras() returns null when
        // there is none; each key missing from it reads as null.
        fullName = getIntent().getExtras().getString("fullName", null);
        mobile = getIntent().getExtras().getString("mobile", null);
        email = getIntent().getExtras().getString("email", null);
        relationship = getIntent().getExtras().getString("relationship", null);
        primaryPhoneNumber = getIntent().getExtras().getString("primaryPhoneNumber", null);
        vinNumber = getIntent().getExtras().getString("vinNumber", null);
        Log.d(LOG_TAG,"Primary User Phone = " + primaryPhoneNumber + " " +
                " Vin Number = " + vinNumber);
        // Runs after every field is read, because populateViews copies them into the text views.
        populateViews();
    }

    /**
     * This method will populate all the views
     */
    private void populateViews() {
        ((TextView) findViewById(R.id.tv_full_name)).setText(fullName);
        ((TextView) findViewById(R.id.tv_email)).setText(email);
        ((TextView) findViewById(R.id.tv_mobile_number)).setText(getResources().getString(R.string.phone_number_prefix) + mobile);
        ((TextView) findViewById(R.id.tv_relationship)).setText(relationship);

        // Each tap on Confirm sends a new add request; nothing stops a second tap while one is in
        // flight.
        findViewById(R.id.layout_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSecondaryUser();
            }
        });

        // Cancel closes the screen without sending anything.
        findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This method will call API to add a secondary user for the primary user's phone number.
     */

    private void addSecondaryUser() {
        // When offline only a toast appears; no dialog opens and no request is sent.
        if (HtsUtility.isNetworkAvailable(AddUserDialogActivity.this)) {
            JSONObject jsonRequest = new JSONObject();
            try {
                // If encryption or a put throws, the stack trace is printed and the request below
                // still goes out with whatever keys were added before the failure.
                AesCipher aesCipher = AesCipher.getInstance();
                AppPrefs appPrefs = AppPrefs.getInstance(this);
                jsonRequest.put("token", aesCipher.encrypt(appPrefs.getToken()));
                jsonRequest.put("userId", aesCipher.encrypt(appPrefs.getUserId()));
                jsonRequest.put("primaryPhoneNo", aesCipher.encrypt(primaryPhoneNumber));

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The reply comes back through onSuccess or onError with requestId 1.
            showProgressDialog();
            ApiRequest apiRequest = new ApiRequest(this,this);
            apiRequest.sendRequest(jsonRequest, "https://backend.example/api/AddSecondaryUser", 1);
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgressDialog() {
        // A dialog is created only while the activity is alive, because showing one on a finishing
        // or destroyed activity's window fails; otherwise progressDialog keeps its earlier value.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_authentication);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // With no title, a transparent background and outside touches ignored, the dialog
            // shows only its own layout and stays up until a reply handler cancels it.
            progressDialog.setCanceledOnTouchOutside(false);

            TextView textView = progressDialog.findViewById(R.id.dialog_text);
            textView.setText(R.string.adding_secondary_user);

            // The layout is shared with the success dialog, so the success button is hidden here
            // and the spinner shown.
            progressDialog.findViewById(R.id.btn_success).setVisibility(View.GONE);
            progressDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            progressDialog.show();
        }
    }

    @Override
    public void onError(String errorMsg) {
        Log.d(LOG_TAG, "Error = " + errorMsg);
        // Cancelling is skipped once the activity is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()) {
            progressDialog.cancel();
        }
        // The raw error goes to the auth log, while the user sees only a generic message.
        HtsUtility.writeAuthLog(errorMsg);
        Toast.makeText(this,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(JSONObject response,int requestId) {
        Log.d(LOG_TAG, "Success \n Request Id = "+requestId);
        try {
            // requestId 1: add secondary user, 3: refresh token
            if(response.getString("result").equalsIgnoreCase("success")) {
                // The entered mobile travels as secondaryUserMobile and the primary phone as
                // primaryUserMobile, the keys AddUserOTPActivity reads.
                if(requestId == 1) {
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                    Intent otpIntent = new Intent(this, AddUserOTPActivity.class);
                    otpIntent.putExtra("secondaryUserMobile", mobile);
                    otpIntent.putExtra("primaryUserMobile", primaryPhoneNumber);
                    otpIntent.putExtra("vinNumber", vinNumber);
                    otpIntent.putExtra("fullName", fullName);
                    otpIntent.putExtra("email", email);
                    otpIntent.putExtra("relationship", relationship);
                    startActivity(otpIntent);
                    // Finishing here means Back from the OTP screen does not return to this
                    // confirmation.
                    finish();
                }
                else if (requestId == 3) {
                    // The new credentials are stored first because addSecondaryUser reads the
                    // token and user id from AppPrefs.
                    AppPrefs appPrefs = AppPrefs.getInstance(this);
                    appPrefs.setUserId(response.getString("userId"));
                    appPrefs.setToken(response.getString("token"));
                    appPrefs.setRefreshToken(response.getString("refreshToken"));
                    tokenRefreshed = true;
                    if (!isFinishing() && !isDestroyed()) {
                        progressDialog.cancel();
                    }
                    // Retries the add with the refreshed token; this opens a fresh progress
                    // dialog.
                    addSecondaryUser();
                }
            }
            else if(response.getString("result").equalsIgnoreCase("failure")){
                // Error codes are strings compared without case. 2003 or 2004 starts a refresh
                // only if none has succeeded yet and the refresh itself did not fail. Either way
                // the dialog below is closed and errorMsg is shown.
                if(response.getString("error").equalsIgnoreCase("2003") ||
                        response.getString("error").equalsIgnoreCase("2004")){
                    // Example: the add fails with 2003, so refreshToken sends requestId 3; its
                    // success stores the credentials, sets tokenRefreshed and retries the add. If
                    // that retry fails with 2004, the flag is already true, so only the toast
                    // shows.
                    if (!tokenRefreshed && requestId != 3) {
                        refreshToken();
                    }
                }
                else if(response.getString("error").equalsIgnoreCase("2010")){
                    // The cancel below runs after this finish() as well, since it only skips a
                    // destroyed activity; the toast still shows.
                    startActivity(new Intent(this,PrimaryUserRegistrationActivity.class));
                    finish();
                }
                if (!isDestroyed()) {
                    progressDialog.cancel();
                }
                Toast.makeText(this, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                HtsUtility.writeAuthLog(response.getString("errorMsg"));
            }
            else{
                if (!isFinishing() && !isDestroyed()) {
                    progressDialog.cancel();
                }
                Toast.makeText(this,getString(R.string.something_went_wrong),Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A missing "result", "error" or "errorMsg" key throws here and skips the rest of the
            // handling; it is then reported as an error.
            e.printStackTrace();
            // Routes parse failures into the same path as transport errors, with a generic toast
            // and an auth log entry.
            onError(e.getMessage());
        }
    }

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
            // requestId 3 routes the reply to the refresh branch of onSuccess. No progress dialog
            // is opened for this request.
            apiRequest.sendRequest(jsonRequest, "https://backend.example/api/RefreshToken", 3);
        } else {
            Toast.makeText(this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
        }
    }
}
