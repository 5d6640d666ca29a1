/*
 * Reads the primary user's phone number and the VIN from the launching intent, keeps them in
 * fields and forwards them unchanged with the form values when Next succeeds. Every field goes
 * through InputValidator, and checkField turns each false result into an error on that field. The
 * back icon behaves like the system back key.
 */
package com.quavorio.smartlink.hts.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quavorio.smartlink.R;

import app.prefs.InputValidator;

/**
 * Form for a new secondary user of one vehicle. Next checks every field, marks each invalid one
 * with an error, and only when all are valid opens the confirmation screen with the entered
 * details, the primary user's phone number and the VIN.
 */
public class AddUserActivity extends Activity {

    private EditText fullNameEditText;
    private EditText emailEditText;
    private EditText mobileEditText;
    private EditText relationshipEditText;
    private String primaryPhoneNumber, vinNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        // A missing extra is stored as null and passed on to the confirmation screen as a null
        // extra.
        primaryPhoneNumber = getIntent().getStringExtra("primaryPhoneNumber");
        vinNumber = getIntent().getStringExtra("vinNumber");

        ((TextView) findViewById(R.id.tv_header_title)).setText(R.string.add_a_user);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        fullNameEditText = findViewById(R.id.edit_text_full_name);
        emailEditText = findViewById(R.id.edit_text_email);
        mobileEditText = findViewById(R.id.edit_text_mobile);
        relationshipEditText = findViewById(R.id.edit_text_relationship);
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
    }

    private void onNextClicked() {
        // Every field is checked, so all invalid ones are marked at once.
        boolean valid = checkField(fullNameEditText, InputValidator.validateRequired(fullNameEditText, true), R.string.vehicles_alert_full_name);
        valid &= checkField(emailEditText, InputValidator.isValidEmail(emailEditText, true), R.string.vehicles_alert_email);
        valid &= checkField(mobileEditText, InputValidator.isTenDigitPhone(mobileEditText, true), R.string.vehicles_alert_mobile);
        valid &= checkField(relationshipEditText, InputValidator.validateRequired(relationshipEditText, true), R.string.vehicles_alert_relationship);
        if (valid) {
            Intent confirmIntent = new Intent(this, AddUserDialogActivity.class);
            // Values are trimmed before they are sent, so " Ann " reaches the confirmation screen
            // as "Ann".
            confirmIntent.putExtra("fullName", fullNameEditText.getText().toString().trim());
            confirmIntent.putExtra("email", emailEditText.getText().toString().trim());
            confirmIntent.putExtra("mobile", mobileEditText.getText().toString().trim());
            confirmIntent.putExtra("relationship", relationshipEditText.getText().toString().trim());
            confirmIntent.putExtra("primaryPhoneNumber", primaryPhoneNumber);
            confirmIntent.putExtra("vinNumber", vinNumber);
            // This form stays on the back stack, so returning from confirmation shows the values
            // that were entered.
            startActivity(confirmIntent);
        }
    }

    /**
     * Sets an error only on failure; an earlier error on a field that is now valid is not cleared
     * here.
     */
    private boolean checkField(EditText editText, boolean valid, int alertId) {
        if (!valid) {
            editText.setError(getString(alertId));
        }
        return valid;
    }
}
