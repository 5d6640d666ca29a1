package app.prefs;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Validation helpers that clear an EditText's error but never set one.
 */
public class InputValidator {

    public static boolean isNotEmpty(EditText editText) {
        // The text is trimmed, so input made only of spaces counts as empty.
        String text = editText.getText().toString().trim();
        editText.setError(null);

        // editText is blank, so return false
        if ((text.length() == 0)) {
            return false;
        }

        // no error, so return true
        return true;
    }

    public static boolean isValidEmail(EditText editText, boolean required) {
        return validateWithPattern(editText, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", required);
    }

    public static boolean isSixDigitCode(EditText editText, boolean required) {
        return validateWithPattern(editText, "\\d{6}", required);
    }

    public static boolean isTenDigitPhone(EditText editText, boolean required) {
        return validateWithPattern(editText, "\\d{10}", required);
    }

    /**
     * When required is false this always returns true, even for text that does not match.
     */
    private static boolean validateWithPattern(EditText editText, String pattern, boolean required) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        if (required && !isNotEmpty(editText)) return false;

        // text required and editText does not match the pattern, so return false
        if (required && !Pattern.matches(pattern, text)) {
            return false;
        }

        // no error, so return true
        return true;
    }

    public static boolean validateRequired(EditText editText, boolean required) {
        editText.setError(null);

        // text required and editText is blank, so return false
        if ((required && !isNotEmpty(editText))) {
            return false;
        }

        return true;
    }
}
