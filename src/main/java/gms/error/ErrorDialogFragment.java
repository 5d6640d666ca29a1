/*
 * Wraps an already built Dialog in a DialogFragment so a FragmentManager can show it. newInstance
 * rejects a null dialog, clears the dialog's own cancel and dismiss listeners, and keeps an
 * optional cancel listener. onCancel forwards cancel events to that listener. If the fragment has
 * no dialog, onCreateDialog turns off dialog mode.
 */
package gms.error;

import com.google.android.gms.common.internal.Preconditions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {

        ErrorDialogFragment df = new ErrorDialogFragment();

        // checkNotNull throws a NullPointerException with this message when the dialog is null.
        Dialog checkedDialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Old listeners are cleared so that cancel events reach the caller only through the
        // fragment's onCancel.
        checkedDialog.setOnCancelListener(null);
        checkedDialog.setOnDismissListener(null);
        df.dialog = checkedDialog;

        if (cancelListener != null) {
            df.cancelListener = cancelListener;
        }

        return df;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (dialog == null) {
            // The dialog is held only in a field, so a fragment built without newInstance has
            // none; showing is then turned off instead of displaying nothing.
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
