/*
 * Full-screen text input that returns the trimmed text to the caller through setResult. The intent
 * extras "titleText" and "text" set the title and prefill the field, and the presence of "text"
 * marks the result as an edit through the "isEdit" extra. Text is submitted either when the last
 * character is a line break or when the keyboard's send action fires. Both paths go through
 * returnText, which ignores blank input. Each exit hides the soft keyboard and uses the same
 * slide-down transition.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renlevik.android.utils.SayHiEditText;

public class TextEntryActivity extends BaseActivity {

    private SayHiEditText editText;

    /**
     * Uses editText's window token, so this must only run after onCreate has assigned editText.
     */
    private void hideSoftInput() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void configureSoftInputMode() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideSoftInput();
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TextEntryActivity.class.getSimpleName(), "in TextEntryActivity::onCreate()");
        setContentView(R.layout.activity_text_entry);
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("titleText");
        setTitle(title == null ? getString(R.string.textentry_fragment_title) : title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enables the Up button

        this.editText = findViewById(R.id.text_edit);
        this.editText.setHint(getString(R.string.textentry_placeholder));
        // Declared final because both listeners below capture it and pass it back in the result.
        final boolean isEdit = getIntent().hasExtra("text");
        if (isEdit) {
            this.editText.setText(getIntent().getStringExtra("text"));
        }
        this.editText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            // Only the last character is checked, so a line break typed in the middle of the text
            // does not submit. Typing Enter after "hi" gives "hi\n", which submits "hi" once it is
            // trimmed.
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (text.length() > 0 && (text.charAt(text.length() - 1) == '\r' || text.charAt(text.length() - 1) == '\n')) {
                    TextEntryActivity.this.returnText(text.toString(), isEdit);
                }
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Other editor actions return false so that their default handling still runs.
                if (actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }
                returnText(editText.getText().toString(), isEdit);
                return true;
            }
        });
        // Together with the unbounded max lines, this makes long input wrap onto new lines instead
        // of scrolling sideways.
        this.editText.setHorizontallyScrolling(false);
        this.editText.setMaxLines(Integer.MAX_VALUE);
        this.editText.requestFocus();
        // Opens the soft keyboard if not shown.
        configureSoftInputMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the Up button is handled here. It closes without calling setResult, so the caller
        // receives the platform default, RESULT_CANCELED.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        hideSoftInput();
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
        return true;
    }

    /**
     * Blank or whitespace-only text does nothing and leaves the activity open. Otherwise the
     * trimmed text becomes the "result" extra, so "  hola \n" returns "hola".
     */
    private void returnText(String text, boolean isEdit) {
        String trimmed = text.trim();
        if (trimmed.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("result", trimmed);
            intent.putExtra("isEdit", isEdit);
            setResult(RESULT_OK, intent);
            hideSoftInput();
            finish();
            overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
            // The trimmed text no longer ends in '\r' or '\n', so the text watcher fired by this
            // setText does not call returnText a second time.
            this.editText.setText(trimmed);
        }
    }
}
