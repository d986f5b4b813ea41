/*
 * Shows a yes/no dialog about a language code. Yes stores the code through SayHiPreferences as the
 * primary or secondary language, calls MainActivity.resetToMessages and cancels the dialog. No
 * only cancels it. The code and the primary flag travel in the fragment arguments, so
 * onCreateDialog reads them back from there rather than keeping them from the constructor.
 */
package com.renlevik.android.sayhitranslate.conversation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renlevik.android.sayhitranslate.MainActivity;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;

public class LanguageNotSupportedDialog extends DialogFragment {
    private String languageCode;
    private MainActivity mainActivity;
    /**
     * True if we want this language to be the primary language, false for the secondary language
     */
    private boolean asPrimary;
    private Button yesButton;
    private Button noButton;

    /**
     * The framework needs this constructor to recreate the fragment, and the arguments bundle is
     * restored with it.
     */
    public LanguageNotSupportedDialog() {
    }

    public LanguageNotSupportedDialog(String languageCode, boolean asPrimary, MainActivity mainActivity) {
        Bundle arguments = new Bundle();
        arguments.putString("languageCode", languageCode);
        // The primary flag is stored under the key "addLanguage" and must be read back under that
        // same key.
        arguments.putBoolean("addLanguage", asPrimary);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        languageCode = requireArguments().getString("languageCode");
        asPrimary = requireArguments().getBoolean("addLanguage");
        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View popupView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_language_not_supported, null);
        yesButton = popupView.findViewById(R.id.language_not_supported_yes_button);
        noButton = popupView.findViewById(R.id.language_not_supported_no_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (asPrimary)
                    SayHiPreferences.setPrimaryLanguage(languageCode);
                else
                    SayHiPreferences.setSecondaryLanguage(languageCode);
                mainActivity.resetToMessages();
                LanguageNotSupportedDialog.this.requireDialog().cancel();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LanguageNotSupportedDialog.this.requireDialog().cancel();
            }
        });

        builder.setView(popupView);
        return builder.create();
    }
}
