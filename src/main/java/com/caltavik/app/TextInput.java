/*
 * Shows a non-cancelable single-line text dialog on the UI thread and reports the outcome to
 * native code through onResult. OK or the keyboard's done action sends the text with true; Cancel
 * sends an empty string with false. The field is prefilled with the cursor at the end, limited to
 * maxLen characters when maxLen is positive, and the keyboard is forced visible.
 */
package com.caltavik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Modal single-line text dialog; the entered text is passed to native code. */
public final class TextInput {
    public static void show(Activity activity, String title, String initial, int maxLen) {
        activity.runOnUiThread(() -> {
            final EditText edit = new EditText(activity);
            edit.setSingleLine(true);
            edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // A maxLen of zero or less means no length limit.
            if (maxLen > 0) edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
            edit.setText(initial);
            edit.setSelection(edit.getText().length());

            // Back presses and outside taps cannot close the dialog, so it only closes through a
            // path that calls onResult.
            final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(edit)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (d, w) ->
                        onResult(edit.getText().toString(), true))
                .setNegativeButton(android.R.string.cancel, (d, w) -> onResult("", false))
                .create();
            // IME "done" is the same as OK.
            edit.setOnEditorActionListener((v, id, e) -> {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // Dismissed by hand because an editor action is not a dialog button, which
                    // would close the dialog automatically.
                    dialog.dismiss();
                    onResult(edit.getText().toString(), true);
                    return true;
                }
                return false;
            });
            // The soft-input mode is set before show so the keyboard opens together with the
            // dialog.
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            edit.requestFocus();
            InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Implemented in native code and always called on the UI thread from the button and editor
     * handlers.
     */
    static native void onResult(String text, boolean ok);

    private TextInput() {}
}
