/*
 * Checks the static validators in InputValidator against an EditText in a Robolectric application,
 * and checks that an AppPrefs instance with nothing stored reports its defaults. The validators
 * trim the field text before testing it, so whitespace counts as empty and a padded ten-digit
 * number still matches. The boolean argument decides whether a check applies at all: with false,
 * the check passes even when the pattern fails.
 */
package app.prefs;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void textIsTrimmedAndPatternsApplyOnlyWhenRequired() {
        EditText field = new EditText(app);
        field.setText("   ");
        field.setError("old");
        // On whitespace-only text isNotEmpty reports false yet leaves no error, so the "old"
        // message set above is cleared, not replaced.
        assertFalse(InputValidator.isNotEmpty(field));
        assertNull(field.getError());
        assertFalse(InputValidator.validateRequired(field, true));
        assertTrue(InputValidator.validateRequired(field, false));
        assertFalse(InputValidator.isValidEmail(field, true));

        // " 0123456789 " trims to ten digits, so it passes the phone check and fails the six-digit
        // one when that is required.
        field.setText(" 0123456789 ");
        assertTrue(InputValidator.isTenDigitPhone(field, true));
        assertFalse(InputValidator.isSixDigitCode(field, true));
        assertTrue(InputValidator.isSixDigitCode(field, false));
        field.setText("123456");
        assertTrue(InputValidator.isSixDigitCode(field, true));
        assertFalse(InputValidator.isTenDigitPhone(field, true));

        field.setText("first.last@mail.example");
        assertTrue(InputValidator.isValidEmail(field, true));
        // A domain without a dot is rejected when the email is required; with required false it
        // passes.
        field.setText("first@mail");
        assertFalse(InputValidator.isValidEmail(field, true));
        assertTrue(InputValidator.isValidEmail(field, false));
    }

    @Test
    public void prefsGettersGiveTheirDefaultsWhenUnset() {
        // Nothing has been stored yet, so the phone number defaults to null and every string
        // getter defaults to the empty string.
        AppPrefs prefs = AppPrefs.getInstance(app);
        assertFalse(prefs.isAuthentication());
        assertNull(prefs.getLoginPhoneNumber());
        assertEquals("", prefs.getMmiResponse());
        assertEquals("", prefs.getMyVehicleResponse());
        assertEquals("", prefs.getRefreshToken());
        assertEquals("", prefs.getToken());
        assertEquals("", prefs.getUserId());
    }
}
