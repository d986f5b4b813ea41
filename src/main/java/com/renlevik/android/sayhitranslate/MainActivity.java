/*
 * Hosts the app's main screen: a toolbar, a side drawer, and one container that switches between
 * the messages, image translation and conversation fragments, with language selectors and settings
 * screens layered on top through the fragment back stack. Navigation state lives in
 * currentFragmentTag, which routes menu handling, and in fragmentTagStack, which showFragment,
 * both selectors and onPreferenceStartScreen push and onBackPressed pops. The help, settings and
 * about drawer items only store pendingIntent; onDrawerClosed starts it and onDrawerOpened clears
 * it. Connectivity changes from NetworkChangeReceiver reach onConnectivityChanged, which passes
 * the state to each held fragment and reloads the language catalog and mode status when online. A
 * share intent received at launch is handled in onStart, not in onCreate, through shareOnStart.
 */
package com.renlevik.android.sayhitranslate;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.network.NetworkChangeReceiver;
import app.logging.CrashLogger;
import app.metrics.MetricsLogger;
import app.ui.Toaster;
import app.language.CatalogStatus;
import app.language.LanguageManager;
import app.language.ResultCallback;
import app.modestatus.ModeStatusCallback;
import app.modestatus.ModeStatusManager;
import app.modestatus.ModeStatusResult;

import com.amazonaws.util.IOUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.kobakei.ratethisapp.RateThisApp;
import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.ClientVersionHolder;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.conversation.ConversationFragment;
import com.renlevik.android.sayhitranslate.image.ImageTranslationFragment;
import com.renlevik.android.sayhitranslate.image.LanguageSelection;
import com.renlevik.android.sayhitranslate.image.MlKitTextRecognizer;
import com.renlevik.android.sayhitranslate.messages.LanguageSelectorFragment;
import com.renlevik.android.sayhitranslate.messages.MessagesFragment;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingActivity;
import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.Clipboard;
import com.renlevik.android.utils.PlayServicesUtils;
import com.renlevik.android.utils.StoreIdentifier;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

/**
 * Acts as its own listener for drawer events, navigation item clicks, nested preference screens,
 * connectivity changes and the security provider install result. It is also the ActivityCallback
 * that the language selectors use to open and close each other.
 */
public class MainActivity extends BaseActivity implements ActivityCallback, DrawerLayout.DrawerListener,
                                                          PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
                                                          NetworkChangeReceiver.ConnectivityListener,
                                                          NavigationView.OnNavigationItemSelectedListener,
                                                          com.google.android.gms.security.ProviderInstaller.ProviderInstallListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code given to startActivityForResult in chooseImportPhoto and matched in
     * onActivityResult; results with any other request code are ignored there.
     */
    private static final int IMPORT_PHOTO_REQUEST = 3;

    /**
     * These tags name fragments in the fragment manager. They are saved as the current mode in
     * SayHiPreferences so onCreate can restore it, and they are compared with currentFragmentTag
     * to route menu actions.
     */
    private static final String MESSAGES_FRAGMENT = "MESSAGES_FRAGMENT";
    private static final String IMAGE_TRANSLATION_FRAGMENT = "IMAGE_TRANSLATION_FRAGMENT";
    private static final String CONVERSATION_FRAGMENT = "CONVERSATION_FRAGMENT";
    /**
     * Placeholder at the bottom of fragmentTagStack. It is pushed again whenever the stack is
     * found empty, so later peek and pop calls have something to return.
     */
    private static final String EMPTY_FRAGMENT = "EMPTY_FRAGMENT";

    /**
     * Slide-in-from-below animation built in onCreate and used for most activities started here;
     * it is null until onCreate has run.
     */
    private ActivityOptionsCompat activityOptions;
    /**
     * Set by prepareHelpIntent, prepareSettingsIntent, prepareAbout and prepareWebViewIntent.
     */
    private Intent pendingIntent; // intent to start in drawer callbacks
    /**
     * Non-null once the clipboard service has been started, so startClipboardService starts it at
     * most once per activity instance.
     */
    private Intent clipboardIntent;
    private AppBarLayout appBarLayout;
    /**
     * URI of the last picked image as a string; onActivityResult sets it even when the image
     * fragment is not current.
     */
    private String importedImageUri;
    private Toolbar toolbar;

    private NetworkChangeReceiver connectivityReceiver;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;


    private MessagesFragment messagesFragment;
    private ImageTranslationFragment imageFragment;
    private ConversationFragment conversationFragment;
    private LanguageSelectorFragment primaryLanguageFragment;
    private LanguageSelectorFragment secondaryLanguageFragment;

    /**
     * Set in onCreate when the activity is launched with a send intent and consumed once in
     * onStart; on that launch it also keeps the rating dialog from being set up.
     */
    private boolean shareOnStart = false;
    /**
     * Tag of the last fragment shown through showFragment. Language selectors and settings screens
     * leave it unchanged, so it still names the mode underneath them.
     */
    private String currentFragmentTag = MESSAGES_FRAGMENT;
    /**
     * Created in onCreate with EMPTY_FRAGMENT at the bottom. Example: after onCreate in messages
     * mode it holds EMPTY_FRAGMENT and MESSAGES_FRAGMENT; opening a selector pushes a third tag,
     * and back removes that tag again.
     */
    private Stack<String> fragmentTagStack;
    /**
     * Last state reported to onConnectivityChanged; it decides whether onResume reloads data and
     * whether photo import is enabled.
     */
    private boolean connected = false;
    /**
     * Makes hideToolbar and showToolbar act only from the opposite state. It flips when the
     * animation starts, not when it ends.
     */
    private boolean toolbarHidden = false;


    /**
     * Opens DeprecationPageActivity with a fade once the stored deprecation date has passed. It
     * runs after every mode status fetch result.
     */
    private void showDeprecationPage() {
        if (isDeprecated(SayHiPreferences.getDeprecationDate())) {
            final ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in_view, R.anim.anim_no_action);
            Intent intent = new Intent(this, DeprecationPageActivity.class);
            startActivity(intent, options.toBundle());
        }
    }

    /**
     * Reports the installed Play services APK version to metrics. Usable services go under a
     * version event; otherwise the event is an error event that also carries the ConnectionResult
     * text.
     */
    private void logPlayServicesStatus() {
        final int versionCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().getApkVersion(this);
        final int googleAvailable = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (googleAvailable == ConnectionResult.SUCCESS) {
            Map<String, String> params = new HashMap<>();
            params.put("versionCode", String.valueOf(versionCode));
            MetricsLogger.logEventWithAttributes("Google Play Services.Version", params);
        }
        else {
            Map<String, String> params = new HashMap<>();
            params.put("versionCode", String.valueOf(versionCode));
            params.put("errorMessage", new ConnectionResult(googleAvailable).toString());
            MetricsLogger.logEventWithAttributes("Google Play Services.Error", params);
        }
    }

    /**
     * Uses the version check result held by ClientVersionHolder; nothing happens while it is null.
     * A deprecated client goes to RequiredUpdateActivity and never sees the optional prompt. The
     * prompt is posted to the UI thread only for a client that is not deprecated and has an update
     * available.
     */
    private void checkClientVersion() {
        ClientVersionCheckResponse response = ClientVersionHolder.getClientVersionResponse();
        if (response != null) {

            boolean updateAvailable = response.getIsUpdateAvailable();
            boolean isDeprecated = response.getIsDeprecated();

            if (isDeprecated) {
                final ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in_view, R.anim.anim_no_action);
                Intent intent = new Intent(this, RequiredUpdateActivity.class);
                startActivity(intent, options.toBundle());
            }
            else {
                if (updateAvailable) {
                    runOnUiThread(new UpgradePrompt(this, this));
                }
            }
        }
    }

    /**
     * Fetches mode status asynchronously. A changed result re-evaluates the drawer items and the
     * current mode. Every result then checks the deprecation date. It is called from onCreate, and
     * from onResume and onConnectivityChanged whenever the device is online.
     */
    private void loadModeStatus() {
        Log.i(TAG, "Loading mode status");
        ModeStatusManager.fetchModeStatus(this, new ModeStatusCallback() {
            @Override
            public void onModeStatus(ModeStatusResult result) {
                if (result == ModeStatusResult.MODE_STATUS_CHANGED) {
                    refreshModeStatus();
                }
                showDeprecationPage();
            }
        });
    }

    /**
     * Routes the shared content of the launch intent. Plain text becomes pending text in the
     * messages fragment, and audio or video becomes a pending audio file. A share with a null type
     * does nothing.
     */
    private void handleSendIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // override primary / secondary with previous share values (if set)
            if (SayHiPreferences.getSharePrimaryLanguage() != null &&
                SayHiPreferences.getShareSecondaryLanguage() != null) {
                // The stored share pair is applied crosswise, and only when both values are set.
                // Example: share primary fr and share secondary en give primary en and secondary
                // fr.
                SayHiPreferences.setSecondaryLanguage(SayHiPreferences.getSharePrimaryLanguage());
                SayHiPreferences.setPrimaryLanguage(SayHiPreferences.getShareSecondaryLanguage());
            }
            if ("text/plain".equals(type)) {
                handleTextIntent(intent);
            }
            else if (type.contains("audio/") || type.contains("video/")) {
                handleAudioIntent(intent);
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<Uri> streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // A multiple share without a list of streams (several texts) has no audio to load.
            if (streamUris == null) {
                return;
            }
            // Only the first stream whose resolved content type is audio or video is loaded.
            // Streams after it are skipped, and streams with no resolvable type are passed over.
            for (Uri streamUri : streamUris) {
                String contentType = getApplicationContext().getContentResolver().getType(streamUri);
                if (contentType != null && (contentType.contains("audio/") || contentType.contains("video/"))) {
                    this.loadAudioFromUri(streamUri);
                    break;
                }
            }
        }
    }

    /**
     * Uses the badged menu icon whenever SayHiPreferences reports a badge to show. It is called
     * after any badge flag is cleared so the icon matches the flags.
     */
    private void updateNavigationIcon() {
        if (SayHiPreferences.shouldShowBadge(this)) {
            toolbar.setNavigationIcon(R.drawable.menu_button_badged);
        }
        else {
            toolbar.setNavigationIcon(R.drawable.menu_button);
        }
    }

    /**
     * Shown when Play services is too old for image translation. The update button opens the Play
     * services store page and logs the click; the later button only dismisses the dialog.
     */
    private void showGplayUpdateDialog() {

        MetricsLogger.logEvent("Gplay Update.Show");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.gplay_update_title);
        builder.setMessage(getString(R.string.gplay_not_available_prompt));
        builder.setPositiveButton(R.string.update_now_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openResourceUri(R.string.google_play_services_google_appstore_url);
                MetricsLogger.logEvent("Gplay Update.Click");
            }
        });
        builder.setNegativeButton(R.string.btn_later, null);
        builder.show();
    }

    /**
     * Builds the HelpActivity intent with diagnostic extras: whether the messages fragment exists,
     * how many messages it holds ("0" when its list is null), and the Screenshots flag copied from
     * the launch intent. The intent starts only when the drawer finishes closing.
     */
    private void prepareHelpIntent() {
        pendingIntent = new Intent(this, HelpActivity.class);

        // add extras

        // Conversation Available
        pendingIntent.putExtra("Conversation Available", MetricsLogger.boolToString(messagesFragment != null));

        // Conversation Length
        ArrayList<TranslationMessage> conversation = messagesFragment.messages;
        if (conversation != null) {
            pendingIntent.putExtra("Conversation Length", Integer.toString(conversation.size()));
        }
        else {
            pendingIntent.putExtra("Conversation Length", "0");
        }
        pendingIntent.putExtra("Screenshots", getIntent().getBooleanExtra("Screenshots", false));
    }


    /**
     * Clears the image menu badge on first use. It then shows either the Play services update
     * dialog or the image fragment, which it creates if needed.
     */
    private void showImageTranslation() {
        if (SayHiPreferences.isImageMenuBadgeEnabled(this)) {
            SayHiPreferences.setImageMenuBadge(false);
            updateNavigationIcon();
        }

        final boolean googleAvailable = PlayServicesUtils.isVersionSupported(this);

        if (!googleAvailable) {
            showGplayUpdateDialog();
        }
        else {
            if (imageFragment == null) {
                imageFragment = new ImageTranslationFragment();
            }
            showFragment(imageFragment, IMAGE_TRANSLATION_FRAGMENT);
            setTitle(R.string.image_translation_title);
        }
    }

    private void prepareSettingsIntent() {
        pendingIntent = new Intent(this, SettingsActivity.class);
    }

    /**
     * Starts ShowMeActivity with the language pair of the active mode: the conversation pair when
     * the conversation fragment is current, otherwise the main pair.
     */
    private void showShowMe() {
        Intent intent = new Intent(this, ShowMeActivity.class);
        Boolean forConversation = Objects.equals(currentFragmentTag, CONVERSATION_FRAGMENT);
        String l2Code = forConversation ? SayHiPreferences.getConversationSecondaryLanguage() : SayHiPreferences.getSecondaryLanguage();
        String l1Code = forConversation ? SayHiPreferences.getConversationPrimaryLanguage() : SayHiPreferences.getPrimaryLanguage();
        intent.putExtra("l2LanguageCodeString", l2Code);
        intent.putExtra("l1LanguageCodeString", l1Code);
        intent.putExtra("fromShowMeButton", true);
        startActivity(intent, activityOptions.toBundle());
    }

    /**
     * Re-applies mode availability. Calling onDrawerStateChanged with STATE_SETTLING refreshes
     * drawer item visibility and badges; then a current image or conversation mode that has been
     * disabled falls back to messages.
     */
    private void refreshModeStatus() {
        onDrawerStateChanged(DrawerLayout.STATE_SETTLING);
        if (currentFragmentTag.equalsIgnoreCase(IMAGE_TRANSLATION_FRAGMENT) && !SayHiPreferences.isImageModeEnabled()) {
            showMessages();
        }
        else if (currentFragmentTag.equalsIgnoreCase(CONVERSATION_FRAGMENT) && !SayHiPreferences.isConversationModeEnabled()) {
            showMessages();
        }
    }

    /**
     * Balances the registerReceiver call made in onCreate.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Clears the learn badge once the menu has been seen, refreshes the navigation icon, and
     * launches any activity a drawer item queued. pendingIntent is cleared by onDrawerOpened, not
     * here.
     */
    @Override
    public void onDrawerClosed(View drawerView) {

        if (SayHiPreferences.shouldShowLearnMenuBadge()) {
            SayHiPreferences.setShowLearnMenuBadge(false);
        }

        updateNavigationIcon();

        if (pendingIntent != null) {
            // Start a new activity
            startActivity(pendingIntent, activityOptions.toBundle());
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Clear any in process intent
        pendingIntent = null;

        // A clipboard paste prompt in the messages fragment is dismissed while the drawer is open.
        if (messagesFragment != null) {
            messagesFragment.dismissClipboardPrompt();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    /**
     * Routes toolbar actions by mode. In image mode, trash asks to clear images. In other modes,
     * trash asks to clear the conversation and show me opens ShowMeActivity. Import and share are
     * handled in both branches. Only trash in image mode and show me return true directly; every
     * other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (messagesFragment != null && currentFragmentTag.equalsIgnoreCase(MESSAGES_FRAGMENT)) {
            messagesFragment.dismissClipboardPrompt();
        }

        int id = item.getItemId();

        // currentFragmentTag is set only after the Image Fragment is started
        if (imageFragment != null && currentFragmentTag.equalsIgnoreCase(IMAGE_TRANSLATION_FRAGMENT)) {
            if (id == R.id.action_trash) {
                clearImages();
                return true;
            }
            else if (item.getItemId() == R.id.action_import_image) {
                chooseImportPhoto();
            }
            else if (item.getItemId() == R.id.action_share) {
                shareImage();
            }
        }
        else {
            if (id == R.id.action_trash) {
                clearConversation();
            }
            else if (id == R.id.action_show_me) {
                showShowMe();
                return true;
            }
            else if (item.getItemId() == R.id.action_import_image) {
                chooseImportPhoto();
            }
            else if (item.getItemId() == R.id.action_share) {
                shareImage();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the current messages or conversation fragment prepare the menu. For image mode the menu
     * is rebuilt from image_translation_options. Returning false when no branch matches keeps the
     * menu from being displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Log.i(TAG, "Prepare menu");

        if (messagesFragment != null && currentFragmentTag.equalsIgnoreCase(MESSAGES_FRAGMENT)) {
            return messagesFragment.prepareOptionsMenu(menu);
        }
        else if (conversationFragment != null && currentFragmentTag.equalsIgnoreCase(CONVERSATION_FRAGMENT)) {
            return conversationFragment.prepareOptionsMenu(menu);
        }

        // currentFragmentTag is set only after the Image Fragment is started
        else if (imageFragment != null && currentFragmentTag.equalsIgnoreCase(IMAGE_TRANSLATION_FRAGMENT)) {

            menu.clear();
            getMenuInflater().inflate(R.menu.image_translation_options, menu);

            MenuItem importImageItem = menu.findItem(R.id.action_import_image);
            MenuItem shareImageItem = menu.findItem(R.id.action_share);
            MenuItem trashImageItem = menu.findItem(R.id.action_trash);

            // Import is enabled only when updateModelStatus returns 1 and the device is online.
            // Share and trash are enabled only while the image translation shows its recognition
            // view.
            if (MlKitTextRecognizer.updateModelStatus(getApplicationContext()) == 1 && connected) {
                importImageItem.setEnabled(true);
            }
            else {
                importImageItem.setEnabled(false);
            }
            if (SayHiPreferences.isImageTranslationOnRecognitionView()) {
                shareImageItem.setEnabled(true);
                trashImageItem.setEnabled(true);
            }
            else {
                shareImageItem.setEnabled(false);
                trashImageItem.setEnabled(false);
            }

            return true;
        }
        return false;
    }

    /**
     * Loops over the shorter of the two arrays, so a mismatched result cannot index past either
     * one. A microphone result shows a dialog and logs success or failure; a denied camera result
     * shows a long toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "requestPermissionsResult, total permissions requested: " + grantResults.length);

        // check each permission requested
        for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
            if (permissions[i].equals(android.Manifest.permission.RECORD_AUDIO)) {
                int title;
                int message;
                // Counts as success only when the permission is granted and no rationale is
                // pending. A grant while shouldShowRequestPermissionRationale still returns true
                // gets the error dialog and logs false.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
                    title = R.string.mic_permission_granted_title;
                    message = R.string.mic_permission_granted_msg;
                    Map<String, String> params = new HashMap<>();
                    params.put("success", "true");
                    MetricsLogger.logEventWithAttributes("Onboarding Microphone Permission Request", params);
                }
                else {
                    title = R.string.mic_permission_error_title;
                    message = R.string.mic_permission_error_msg;
                    Map<String, String> params = new HashMap<>();
                    params.put("success", "false");
                    MetricsLogger.logEventWithAttributes("Onboarding Microphone Permission Request", params);
                }
                // configure copies the chosen resource ids into the Runnable's own fields and
                // returns the Runnable, so run builds the dialog with them. Its parameters come in
                // the order message, then title.
                Runnable r = new Runnable() {
                    int title;
                    int message;
                    public Runnable configure(int message, int title) {
                        this.title = title;
                        this.message = message;
                        return this;
                    }
                    @Override
                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.alert_btn_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The OK button only dismisses the dialog.
                                return;
                            }
                        });
                        builder.show();
                    }
                }.configure(message, title);
                runOnUiThread(r);
            }
            else if (permissions[i].equals(android.Manifest.permission.CAMERA)) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.camera_permission_alert_message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        Log.d(TAG, "onRestoreInstanceState() called");
    }

    @Override
    protected void onResume() {

        // Data is reloaded only when the last known state was online; while offline, nothing is
        // fetched until onConnectivityChanged reports a connection.
        super.onResume();

        Log.d(TAG, "onResume() called");

        // re-download language list if online
        if (connected) {
            Log.i(TAG, "Loading up to date language list");
            this.updateLanguageList(LanguageManager.getCatalogVersion());
            this.loadModeStatus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Recent languages are saved through LanguageManager every time state is saved, separately
        // from the bundle; the bundle contents are only logged.
        super.onSaveInstanceState(outState);

        // save language list
        LanguageManager.saveRecentLanguages(getApplicationContext());

        Log.d(TAG, "onSaveInstanceState() called");

        if (outState != null)
            Log.d(TAG, "Bundle contains: " + outState.keySet().toString());
    }

    @Override
    public void onStart() {
        // Handles a share intent only once. onCreate sets shareOnStart and this clears it, so
        // later onStart calls after returning from another activity do not reload the same shared
        // content.
        super.onStart();     // Always call the superclass method first

        // new share intents
        if (shareOnStart &&
                (Intent.ACTION_SEND.equals(getIntent().getAction()) ||
                        Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()))) {
            handleSendIntent();
            shareOnStart = false;
        }
    }


    /**
     * The toolbar up button behaves exactly like back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Closes an open drawer first. Otherwise the superclass pops the fragment back stack, the
     * toolbar hidden by a selector is restored, and the tag stack is popped to stay in step. An
     * empty tag stack is logged and refilled with EMPTY_FRAGMENT so later peeks still work.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            Log.d(TAG, "Back Pressed");
            super.onBackPressed();
            animateToolbarIn();
            try {
                // drop the tag of the fragment that was left
                fragmentTagStack.pop();
            } catch (EmptyStackException e) {
                CrashLogger.log(Log.ERROR, TAG, "Empty fragment tag stack!!! Re-initializing with EMPTY_FRAGMENT at top");
                CrashLogger.logException(e);
                fragmentTagStack.push(EMPTY_FRAGMENT);
            }
        }
    }

    /**
     * Asks for confirmation first; cancel only logs. Confirm refreshes the visible messages or
     * conversation fragment, logs the delete and stops any audio playback.
     */
    public void clearConversation() {
        MetricsLogger.logEvent("Conversation.Clear Pressed");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_nuke_conversation_title);
        builder.setMessage(R.string.alert_nuke_conversation_desc);
        builder.setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Map<String, String> params = new HashMap<>();
                params.put("response", "cancel");
                MetricsLogger.logEventWithAttributes("Conversation.Clear.Result", params);
            }
        });
        // actual deletion happens in this callback
        builder.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "Clear Conversations commencing");

                clearMessagesAndConversations();

                Map<String, String> params = new HashMap<>();
                params.put("response", "delete");
                MetricsLogger.logEventWithAttributes("Conversation.Clear.Result", params);
                AudioComponentFactory.interruptPlayback();
            }
        });
        builder.show();
    }

    /**
     * Same confirmation flow as clearConversation: cancel only logs, while confirm takes the image
     * fragment out of camera mode and logs the delete.
     */
    public void clearImages() {

        MetricsLogger.logEvent("Image.Clear Pressed");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_nuke_image_title);
        builder.setMessage(R.string.alert_nuke_image_desc);
        builder.setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Map<String, String> params = new HashMap<>();
                params.put("response", "cancel");
                MetricsLogger.logEventWithAttributes("Image.Clear.Result", params);
            }
        });
        builder.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "Clear Images commencing");
                clearImageTranslations();
                Map<String, String> params = new HashMap<>();
                params.put("response", "delete");
                MetricsLogger.logEventWithAttributes("Image.Clear.Result", params);
            }
        });
        builder.show();
    }

    /**
     * Opens a chooser for any image content; the picked image comes back through onActivityResult
     * under IMPORT_PHOTO_REQUEST.
     */
    public void chooseImportPhoto() {
        Log.i(TAG, "Choose Photo");

        MetricsLogger.logEvent("Image.PhotoLibraryImport");

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMPORT_PHOTO_REQUEST);
    }

    /**
     * Does nothing unless the image fragment is current.
     */
    public void clearImageTranslations() {
        if (imageFragment != null && currentFragmentTag.equalsIgnoreCase(IMAGE_TRANSLATION_FRAGMENT)) {
            imageFragment.exitCameraMode();
        }
    }

    /**
     * Only the current fragment gets refreshView; a fragment belonging to the other mode is left
     * as it is.
     */
    public void clearMessagesAndConversations() {
        if (messagesFragment  != null && currentFragmentTag.equalsIgnoreCase(MESSAGES_FRAGMENT))
           messagesFragment.refreshView();
        if (conversationFragment  != null && currentFragmentTag.equalsIgnoreCase(CONVERSATION_FRAGMENT))
            conversationFragment.refreshView();
    }

    /**
     * Renders the image fragment's text frame to a file and offers it to other apps as a JPEG
     * through a chooser. imageFragment must be non-null.
     */
    public void shareImage() {

        Uri imageUri = imageFragment.renderViewToFile(imageFragment.textImageFrameLayout);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/jpeg");
        // opens the share dialog
        startActivity(Intent.createChooser(shareIntent, "Share Image"));

        MetricsLogger.logEvent("Image.Share");
    }

    public void prepareOnboarding() {
        // Starts OnboardingActivity at once instead of queuing pendingIntent. The extras set
        // newUser to false and give it a got-it button that closes it.
        Intent intent = new Intent(this, OnboardingActivity.class);
        // don't animate and let the button close the activity
        intent.putExtra("newUser", false);
        intent.putExtra("animate", false);
        intent.putExtra("buttonClosesActivity", true);
        intent.putExtra("buttonTextId", R.string.btn_gotit);

        startActivity(intent, activityOptions.toBundle());
    }

    public void prepareAbout() {
        pendingIntent = new Intent(this, AboutActivity.class);
    }

    /**
     * Shows the toolbar over 1.1 times the configured entry time; showToolbar ignores the call
     * when the toolbar is not hidden. Example: an entry time of 300 ms gives a 330 ms animation.
     */
    public void animateToolbarIn() {
        int duration = (int)(getBaseContext().getResources().
                getInteger(R.integer.toolbar_anim_entry_time) * 1.1);
        showToolbar(duration);
    }

    /**
     * Shows the primary language selector over the container and records its tag. When
     * fromOtherSelector is true, a separate transaction removing secondaryLanguageFragment is
     * committed first, and the toolbar is not hidden again.
     */
    public void showPrimaryLanguageSelector(boolean fromOtherSelector) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fromOtherSelector) {
            // When switching from the other selector, only the pop-exit animation is kept, so the
            // swap itself is instant while going back still slides the list out.
            ft.setCustomAnimations(R.anim.anim_no_action,R.anim.anim_no_action,
                    R.anim.anim_no_action,R.anim.language_list_exit);
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.remove(secondaryLanguageFragment);
            ft2.setCustomAnimations(R.anim.anim_no_action, R.anim.anim_no_action);
            ft2.commit();
            // executePendingTransactions applies the removal right away, so the other selector is
            // gone before this transaction adds the new one to the same container.
            getSupportFragmentManager().executePendingTransactions();
        }
        else {
            ft.setCustomAnimations(R.anim.language_list_enter,R.anim.anim_no_action,
                    R.anim.anim_no_action,R.anim.language_list_exit);
            int shortAnimTime = getBaseContext().getResources().
                    getInteger(android.R.integer.config_shortAnimTime);
            // The toolbar collapses over half the short animation time, after a delay of 90% of
            // it. Example: with a short time of 200 ms, it waits 180 ms and then collapses over
            // 100 ms.
            hideToolbar(shortAnimTime / 2, (long)(shortAnimTime * 0.9));
        }

        // hide the messages fragment behind the selector
        Fragment activeFragment = fm.findFragmentByTag(MESSAGES_FRAGMENT);
        if (activeFragment != null) {
            Log.d(TAG, "Hiding current");
            ft.hide(activeFragment);
        }

        // The selector is told which mode opened it through currentFragmentTag, which still names
        // the mode underneath.
        primaryLanguageFragment.setFragmentTag(currentFragmentTag);
        ft.add(R.id.fragment_container, primaryLanguageFragment, getString(R.string.language_selector_primary_language_selector_tag));
        ft.show(primaryLanguageFragment);
        // The back stack entry lets back, or closeLanguageSelector, pop the selector;
        // onBackPressed pops the matching tag pushed below.
        ft.addToBackStack(null);
        ft.commit();

        fragmentTagStack.push(getString(R.string.language_selector_primary_language_selector_tag));
        Log.d(TAG, "Sanity check. backStack size: " + getSupportFragmentManager().getBackStackEntryCount() + " tagStack size: " + fragmentTagStack.size());
    }

    /**
     * Mirrors showPrimaryLanguageSelector for the secondary selector. Coming from the other
     * selector, it first removes primaryLanguageFragment; otherwise it plays the enter animation
     * and collapses the toolbar.
     */
    public void showSecondaryLanguageSelector(boolean fromOtherSelector) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (fromOtherSelector) {
            ft.setCustomAnimations(R.anim.anim_no_action,R.anim.anim_no_action,
                    R.anim.anim_no_action,R.anim.language_list_exit);
            FragmentTransaction ft2 = fm.beginTransaction();
            ft2.remove(primaryLanguageFragment);
            ft2.setCustomAnimations(R.anim.anim_no_action, R.anim.anim_no_action);
            ft2.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        else {
            ft.setCustomAnimations(R.anim.language_list_enter,R.anim.anim_no_action,
                    R.anim.anim_no_action,R.anim.language_list_exit);
            int shortAnimTime = getBaseContext().getResources().
                    getInteger(android.R.integer.config_shortAnimTime);
            hideToolbar(shortAnimTime / 2, (long)(shortAnimTime * 0.9));
        }

        // hide the messages fragment behind the selector
        Fragment activeFragment = fm.findFragmentByTag(MESSAGES_FRAGMENT);
        if (activeFragment != null) {
            ft.hide(activeFragment);
        }

        secondaryLanguageFragment.setFragmentTag(currentFragmentTag);
        ft.add(R.id.fragment_container, secondaryLanguageFragment, getString(R.string.language_selector_secondary_language_selector_tag));
        ft.show(secondaryLanguageFragment);
        ft.addToBackStack(null);
        ft.commit();

        fragmentTagStack.push(getString(R.string.language_selector_secondary_language_selector_tag));
        Log.d(TAG, "Sanity check. backStack size: " + getSupportFragmentManager().getBackStackEntryCount() + " tagStack size: " + fragmentTagStack.size());
    }

    /**
     * Collapses the app bar by animating its layout height from its current height to 0 and
     * requesting layout on each frame; a second call while hidden does nothing.
     */
    public void hideToolbar(long duration, long delay) {
        if (!toolbarHidden) {
            ValueAnimator anim = ValueAnimator.
                    ofInt(appBarLayout.getHeight(), 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    appBarLayout.getLayoutParams().height = val;
                    appBarLayout.requestLayout();
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(duration);
            anim.setStartDelay(delay);
            anim.start();
            toolbarHidden = true;
        }
    }

    /**
     * Animates the app bar height back to the toolbar's height. On each frame it also scrolls the
     * current messages or conversation list to the bottom, so the newest entry stays visible as
     * the bar grows.
     */
    public void showToolbar(long duration) {
        if (toolbarHidden) {
            ValueAnimator anim = ValueAnimator.
                    ofInt(appBarLayout.getHeight(), toolbar.getHeight());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    appBarLayout.getLayoutParams().height = val;
                    appBarLayout.requestLayout();
					if((messagesFragment  != null) && currentFragmentTag.equalsIgnoreCase(MESSAGES_FRAGMENT)) {
                        messagesFragment.scrollToBottom();
                        }
					if((conversationFragment  != null) && currentFragmentTag.equalsIgnoreCase(CONVERSATION_FRAGMENT)) {
                        conversationFragment.scrollToBottom();
                     }
                }
            });
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setDuration(duration);
            anim.start();
            toolbarHidden = false;
        }
    }

    /**
     * Clears the conversation badge on first entry, then shows the conversation fragment with its
     * title.
     */
    public void showConversation() {
        if (SayHiPreferences.shouldShowConversationMenuBadge()) {
            SayHiPreferences.setConversationMenuBadge(false);
            updateNavigationIcon();
        }
        showFragment(conversationFragment, CONVERSATION_FRAGMENT);
        setTitle(R.string.conversation_title);
    }

    /**
     * Builds the web view intent for the survey URL read from AppConfig and starts it right away
     * instead of waiting for the drawer to close; pendingIntent keeps holding it afterwards.
     */
    public void shareFeedback() {
        prepareWebViewIntent(getString(R.string.feedback_activity_title),
                AppConfig.getValue("sayhi_survey_url"));
        startActivity(pendingIntent, activityOptions.toBundle());
    }

    /**
     * Shows messages under the tap-to-talk title; this is also the fallback when the current mode
     * has been disabled.
     */
    public void showMessages() {
        showFragment(messagesFragment, MESSAGES_FRAGMENT);
        setTitle(R.string.tap_to_talk);
    }

    /**
     * Returns fully to the default screen: the messages fragment, the current badge icon, and a
     * toolbar restored if a selector hid it.
     */
    public void resetToMessages() {
        showMessages();
        updateNavigationIcon();
        animateToolbarIn();
    }

    /**
     * Queues WebViewActivity with a toolbar title and URL extras. It starts when the drawer
     * closes, or directly from shareFeedback.
     */
    public void prepareWebViewIntent(String title, String url) {
        pendingIntent = new Intent(this, WebViewActivity.class);
        pendingIntent.putExtra("toolbarTitle", title);
        pendingIntent.putExtra("url",url);
    }

    /**
     * On STATE_SETTLING, which fires as the drawer starts to settle open or closed, three items
     * are refreshed. The checked state shows each item's badge flag, and visibility follows
     * whether learn, image and conversation are available. refreshModeStatus calls this directly
     * to run the same refresh.
     */
    @Override
    public void onDrawerStateChanged(int newState) {

        if (newState == DrawerLayout.STATE_SETTLING) {
            MenuItem item = navigationView.getMenu().findItem(R.id.sidemenu_sayhilearn);
            item.setChecked(SayHiPreferences.shouldShowLearnMenuBadge());
            item.setVisible(SayHiPreferences.isLearnMenuAvailable());

            item = navigationView.getMenu().findItem(R.id.sidemenu_image);
            item.setChecked(SayHiPreferences.isImageMenuBadgeEnabled(this));
            item.setVisible(SayHiPreferences.canUseImageTranslation(this));

            item = navigationView.getMenu().findItem(R.id.sidemenu_conversation);
            item.setChecked(SayHiPreferences.shouldShowConversationMenuBadge());
            item.setVisible(SayHiPreferences.isConversationModeActive());
        }
    }

    /**
     * Builds the screen and its listeners, creates the five held fragments, then restores the last
     * mode. Order matters here: the fragments must exist before onConnectivityChanged passes the
     * state to them, and fragmentTagStack must exist before the first showFragment pushes onto it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_with_sidemenu);

        appBarLayout = findViewById(R.id.toolbar_container);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle and this activity both listen to the drawer. The toggle animates the menu
        // icon; this class runs the pending intent and badge logic.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.sidemenu_action_open_drawer, R.string.sidemenu_action_close_drawer);
        drawerLayout.addDrawerListener(toggle);
        drawerLayout.addDrawerListener(this);
        toggle.syncState();

        navigationView = findViewById(R.id.sidemenu);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons' own colors instead of applying one tint to all of
        // them.
        navigationView.setItemIconTintList(null);

        activityOptions = ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_from_below, R.anim.anim_no_action);

        // app started here
        CrashLogger.log(Log.INFO, TAG, "Activity Started on device: " + SayHiPreferences.getOrCreateUuid());

        // log locale right-to-left
        final Boolean rightToLeft = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        MetricsLogger.logDeviceAttribute("rightToLeft", MetricsLogger.boolToString(rightToLeft));

        // log device Locale
        final String locale = MetricsLogger.nullToString(java.util.Locale.getDefault().getISO3Language().toLowerCase());
        MetricsLogger.logDeviceAttribute("localeISO3Language", locale);

        // log device uuid
        MetricsLogger.logDeviceAttribute("deviceIdent", SayHiPreferences.getOrCreateUuid());

        // log device Locale
        MetricsLogger.logDeviceAttribute("deviceLocaleIdentifier", Locale.getDefault().getLanguage());

        Log.d(TAG, "onSaveInstanceState() called");

        if (savedInstanceState != null)
            Log.d(TAG, "Bundle contains: " + savedInstanceState.keySet().toString());
        else
            Log.d(TAG, "Bundle IS NULL");

        // init fragments
        messagesFragment = new MessagesFragment();
        primaryLanguageFragment = new LanguageSelectorFragment();
        secondaryLanguageFragment = new LanguageSelectorFragment();
        imageFragment = new ImageTranslationFragment();
        conversationFragment = new ConversationFragment();

        // prepare for network connection changes
        connectivityReceiver = new NetworkChangeReceiver(this);
        connectivityReceiver.setListener(this);

        // Gives the fragments the current state before the receiver's first broadcast. When
        // already online, this starts a catalog fetch and a mode status fetch, and the explicit
        // loadModeStatus below starts another.
        onConnectivityChanged(connectivityReceiver.isConnected());
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // init fragment tag stack with a placeholder at the bottom
        fragmentTagStack = new Stack<>();
        fragmentTagStack.push(EMPTY_FRAGMENT);

        // if launching first time, load remote language list
        if (LanguageManager.getLastLoadTime() == null) {
            updateLanguageList(LanguageManager.getCatalogVersion());
        }

        // load mode status
        loadModeStatus();

        // log bug if the language catalog is unavailable
        if (LanguageManager.getLanguageCount() < 0) {
            // setMainCreate records 1 when the count is negative and 0 otherwise. The logged
            // attributes show whether the splash end, the splash activity and the app class
            // startup had run.
            LanguageManager.setMainCreate(1);
            Map<String, String> params = new HashMap<>();
            params.put("NullSplashEnd", String.valueOf(LanguageManager.getSplashEnd()));
            params.put("SplashActivityCalled", String.valueOf(SplashActivity.isLaunched()));
            params.put("AppClassCalled", String.valueOf(SayHiTranslateApp.isAppStarted()));
            MetricsLogger.logEventWithAttributes("Main.Bug.NullLanguageCatalog.OnCreate", params);
        }
        else {
            LanguageManager.setMainCreate(0);
        }

        // new share intents: first create, then is intercepted via onStart
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            // A share always opens in messages mode, because handleSendIntent only feeds the
            // messages fragment.
            SayHiPreferences.setCurrentFragment(MESSAGES_FRAGMENT);
        }

        // Restores the saved mode only if it is still enabled. Example: a saved image mode with
        // image mode now disabled opens messages instead.
        if (Objects.equals(SayHiPreferences.getCurrentFragment(), IMAGE_TRANSLATION_FRAGMENT) && SayHiPreferences.isImageModeEnabled()) {
            showImageTranslation();
        }
        else if (Objects.equals(SayHiPreferences.getCurrentFragment(), CONVERSATION_FRAGMENT) && SayHiPreferences.isConversationModeEnabled()) {
            showConversation();
        }
        else {
            // default
            showMessages();
        }

        updateNavigationIcon();

        // check for updates
        checkClientVersion();

        // log Google Play Services version and status
        logPlayServicesStatus();

        // update Android Security Provider
        com.google.android.gms.security.ProviderInstaller.installIfNeededAsync(this, this);

        // log Accessibility status
        try {
            MetricsLogger.logDeviceAttribute("voiceOverRunning",
                    MetricsLogger.boolToString(BaseActivity.isAccessibilityEnabled(this)));
        } catch (Exception e) {
            Log.e(TAG, "Error checking Accessibility", e);
        }

        // log store package used to install app, this is done when user launches main app
        try {
            String installerPackage = StoreIdentifier.getInstallerName(getApplicationContext());
            if (installerPackage == null) {
                installerPackage = "null";
            }
            MetricsLogger.logDeviceAttribute("appInstallerPackage", installerPackage);
        } catch (Exception e) {
            Log.e(TAG, "Error store package", e);
        }

        // we can either nag the user to rate, or process a share intent, not both
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            shareOnStart = true;
        } else {
            final String appStoreRateUrl = getAppStoreRateUrl();

            if (appStoreRateUrl != null) {

                // The URL, title, message and button texts are set on the config before init; the
                // library decides in showRateDialogIfNeeded whether its own conditions are met.
                RateThisApp.Config params = new RateThisApp.Config(3, 5);
                params.setUrl(appStoreRateUrl);
                params.setTitle(R.string.rate_title);
                params.setMessage(R.string.rate_content);
                params.setYesButtonText(R.string.rate_rate_now);
                params.setNoButtonText(R.string.rate_no_thanks);
                params.setCancelButtonText(R.string.rate_later);

                RateThisApp.init(params);
                RateThisApp.onCreate(this);
                RateThisApp.showRateDialogIfNeeded(this);

                // No and cancel both log the response "ignore", and yes logs "rate". Each also logs
                // the plain "Ratings Nag" event.
                RateThisApp.setCallback(new RateThisApp.Callback() {
                    @Override
                    public void onNoClicked() {
                        MetricsLogger.logEvent("Ratings Nag");
                        Map<String, String> params = new HashMap<>();
                        params.put("response", "ignore");
                        MetricsLogger.logEventWithAttributes("Ratings Nag.Result", params);
                    }

                    @Override
                    public void onYesClicked() {
                        MetricsLogger.logEvent("Ratings Nag");
                        Map<String, String> params = new HashMap<>();
                        params.put("response", "rate");
                        MetricsLogger.logEventWithAttributes("Ratings Nag.Result", params);
                    }

                    @Override
                    public void onCancelClicked() {
                        MetricsLogger.logEvent("Ratings Nag");
                        Map<String, String> params = new HashMap<>();
                        params.put("response", "ignore");
                        MetricsLogger.logEventWithAttributes("Ratings Nag.Result", params);
                    }
                });
            }
        }

        // clipboard service handling
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The service starts only on Android 9 and below. On exactly Android 9 with a process
        // list, it also requires the first listed process to have an importance value no greater
        // than IMPORTANCE_FOREGROUND. In every other case it starts directly, including Android 9
        // when no process list is available.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && am != null && am.getRunningAppProcesses()!=null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

                // important App state in the application hierarchy.
                final ActivityManager.RunningAppProcessInfo myAppProcess = appProcesses.get(0);

                if (myAppProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    startClipboardService(this);
                }
            } else startClipboardService(this);
        }
    }

    /**
     * Inflates the base menu; onPrepareOptionsMenu later lets the current fragment adjust it, or
     * replaces it in image mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_options, menu);
        return true;
    }

    /**
     * Only items that switch mode or queue an activity set processed. That closes the drawer, and
     * closing it launches any queued intent in onDrawerClosed. Share, learn and rate act at once,
     * leave the drawer open and return false.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = false;

        if (id == R.id.sidemenu_help) {
            MetricsLogger.logEvent("Menu.Help");
            prepareHelpIntent();
            processed = true;
        }
        else if (item.getItemId() == R.id.sidemenu_translate) {
            MetricsLogger.logEvent("Menu.Translate");
            showMessages();
            processed = true;
        }
        else if (item.getItemId() == R.id.sidemenu_image) {
            MetricsLogger.logEvent("Menu.Image");
            showImageTranslation();
            processed = true;
        }
        else if (item.getItemId() == R.id.sidemenu_conversation) {
            MetricsLogger.logEvent("Menu.Conversation");
            showConversation();
            processed = true;
        }
        else if (item.getItemId() == R.id.sidemenu_settings) {
            MetricsLogger.logEvent("Menu.Settings");
            prepareSettingsIntent();
            processed = true;
        }
        else if (item.getItemId() == R.id.sidemenu_about) {
            MetricsLogger.logEvent("Menu.About");
            prepareAbout();
            processed = true;
        }
        else if (item.getItemId() == R.id.sidemenu_share) {
            MetricsLogger.logEvent("Menu.Share App");

            // Errors from building or starting the chooser are logged and swallowed, so a failed
            // share does not end the activity.
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

                String defaultSiteString = getString(R.string.sayhi_share_string);
                shareIntent.putExtra(Intent.EXTRA_TEXT, defaultSiteString);
                startActivity(Intent.createChooser(shareIntent, "choose one"));

            } catch (Exception e) {
                Log.e(TAG, "Error sharing app info", e);
            }
        }
        else if (item.getItemId() == R.id.sidemenu_sayhilearn) {
            MetricsLogger.logEvent("Menu.SayHiLearn");

            // Opens the learn app when its URI can be handled; otherwise opens its store page.
            if (canOpenResource(R.string.sayhi_learn_open_app_uri)) {
                MetricsLogger.logEvent("Menu.SayHiLearn.OpenApp");
                openResourceUri(R.string.sayhi_learn_open_app_uri);
            }
            else {
                MetricsLogger.logEvent("Menu.SayHiLearn.OpenStore");
                openResourceUri(R.string.sayhi_learn_google_appstore_url);
            }
        }
        else if (item.getItemId() == R.id.sidemenu_rateus) {
            MetricsLogger.logEvent("Menu.Rate App");
            final String appStoreRateUrl = getAppStoreRateUrl();

            // A null rate URL means the item does nothing.
            if (appStoreRateUrl != null)
                openUri(appStoreRateUrl);
        }

        if (processed)
                drawerLayout.closeDrawer(GravityCompat.START);
        return processed;
    }

    /**
     * Opens a nested preference screen as a new SettingsFragment rooted at the tapped screen's
     * key. It hides the fragment named at the top of the tag stack and pushes the key, so back
     * removes both together. It always returns true, which tells the preference library the screen
     * has been handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        Log.d(TAG, "PreferenceScreen rendering request for: ( key = " + pref.getKey() + " )");

        try {
            // get name of current fragment
            String currentFragment = fragmentTagStack.peek();
            // The tag at the top of fragmentTagStack must name a fragment already added to the
            // manager, because that fragment is passed to hide.
            Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(currentFragment);


            // launch new preference fragment
            SettingsFragment newFragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
            newFragment.setArguments(args);

            // begin the transaction
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Custom animation on the right to left (and vice versa) enter/exit style
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                // In left-to-right layouts the new screen enters from the right and back reverses
                // the motion; right-to-left layouts mirror both directions.
                ft.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            } else {
                ft.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right,
                        R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }

            // add new fragment, hide old fragment and apply the transaction
            ft.add(R.id.fragment_container, newFragment, pref.getKey());
            ft.hide(oldFragment);
            ft.show(newFragment);

            // add transaction to back stack (so we can go back)
            ft.addToBackStack(null);
            ft.commit();

            // push the "new" fragment tag to the Tag stack
            fragmentTagStack.push(pref.getKey());

        } catch (EmptyStackException e) {
            // When peek finds the stack empty, the error is logged and EMPTY_FRAGMENT is pushed;
            // the new screen is not shown in that case.
            CrashLogger.log(Log.ERROR, TAG, "Empty fragment tag stack!!! Re-initializing with EMPTY_FRAGMENT at top");
            CrashLogger.logException(e);
            fragmentTagStack.push(EMPTY_FRAGMENT);
        }

        return true;
    }


    /**
     * Stores the state and passes it to each held fragment, checking each for null. When online,
     * every call reloads the catalog and mode status, so each connect event starts its own fetch.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {

        connected = isConnected;

        Log.v(TAG, "Connected Status: " + connected);

        if (messagesFragment != null)
            messagesFragment.setConnectingHidden(connected);
        if (primaryLanguageFragment != null)
            primaryLanguageFragment.setConnected(connected);
        if (secondaryLanguageFragment != null)
            secondaryLanguageFragment.setConnected(connected);
        if (imageFragment != null)
            imageFragment.setActive(connected);
        if (conversationFragment != null)
            conversationFragment.setConnectingHidden(connected);

        // re-download language list if online
        if (connected) {
            Log.i(TAG, "Loading up to date language list");
            this.updateLanguageList(LanguageManager.getCatalogVersion());

            this.loadModeStatus();
        }
    }

    @Override
    public void openPrimaryLanguageSelector(boolean fromOtherSelector,
                              LanguageSelection primaryCallback,
                              LanguageSelection secondaryCallback) {
        // Gives the selection callbacks to the primary selector before it is shown, so a choice
        // made there reaches the caller.
        primaryLanguageFragment.setPrimaryCallback(primaryCallback);
        primaryLanguageFragment.setSecondaryCallback(secondaryCallback);
        showPrimaryLanguageSelector(fromOtherSelector);
    }

    @Override
    public void closeLanguageSelector(boolean fromSelector) {
        // Closing a selector is a back press, which pops its transaction, restores the toolbar and
        // pops its tag.
        onBackPressed();
    }

    @Override
    public void openSecondaryLanguageSelector(boolean fromOtherSelector,
                              LanguageSelection primaryCallback,
                              LanguageSelection secondaryCallback) {
        // Gives the selection callbacks to the secondary selector before it is shown, the same way
        // as openPrimaryLanguageSelector.
        secondaryLanguageFragment.setPrimaryCallback(primaryCallback);
        secondaryLanguageFragment.setSecondaryCallback(secondaryCallback);
        showSecondaryLanguageSelector(fromOtherSelector);
    }

    /**
     * Replaces the container content with the given fragment without a back stack entry, pushes
     * the tag and makes it current. Invalidating the menu makes onPrepareOptionsMenu rebuild it
     * for the new currentFragmentTag.
     */
    void showFragment(Fragment fragment, String fragmentTag) {


        // Only the three mode tags are saved; any other tag still becomes current but is not
        // restored at launch.
        if (fragmentTag.equals(MESSAGES_FRAGMENT) ||
            fragmentTag.equals(IMAGE_TRANSLATION_FRAGMENT) ||
            fragmentTag.equals(CONVERSATION_FRAGMENT)) {
            SayHiPreferences.setCurrentFragment(fragmentTag);
        }

        // begin the transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment, fragmentTag);
        ft.commit();

        // push to fragment tag stack
        fragmentTagStack.push(fragmentTag);
        currentFragmentTag = fragmentTag;

        // redraw the options menu (menu items from old fragment should be reset)
        invalidateOptionsMenu();

        Log.d(TAG, "Sanity check. backStack size: " + getSupportFragmentManager().getBackStackEntryCount() + " tagStack size: " + fragmentTagStack.size());
    }

    @Override
    public void onProviderInstalled() {
        Log.d(TAG, "SSL/TLS Provider either updated or already up-to-date");
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        Log.d(TAG, "Could not verify that SSL/TLS Provider is up-to-date");
    }

    /**
     * Handles only the photo import. A returned URI is stored and passed to the image fragment if
     * that fragment is still current. With no URI, any result other than cancel shows a general
     * error toast and logs a failed import.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IMPORT_PHOTO_REQUEST) {
            if (data != null && data.getData() != null) {
                importedImageUri = data.getData().toString();
                if (imageFragment != null && currentFragmentTag.equalsIgnoreCase(IMAGE_TRANSLATION_FRAGMENT)) {

                    Map<String, String> params = new HashMap<>();
                    params.put("success", String.valueOf(true));
                    MetricsLogger.logEventWithAttributes("Image.ImportImage", params);

                    imageFragment.onImageSelected(Uri.parse(importedImageUri));
                }
            } else if (resultCode != RESULT_CANCELED) {
                Toaster.show(this, R.string.general_error_message);
                Map<String, String> params = new HashMap<>();
                params.put("success", String.valueOf(false));
                MetricsLogger.logEventWithAttributes("Image.ImportImage", params);
            }
        }
    }

    /**
     * Copies the shared stream into a temp file in the default temp directory, marked for deletion
     * when the VM exits, and hands it to the messages fragment as pending audio. Any exception is
     * printed and swallowed, and no pending file is set.
     */
    private void loadAudioFromUri(Uri audioUri) {
        MetricsLogger.logEvent("Message.Action.ReceiveAudio");
        try {
            InputStream stream = getContentResolver().openInputStream(audioUri);

            File audioFile = File.createTempFile("tempfile", "deleteme", null);
            audioFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(audioFile);
            // Copied in pieces, so a long video never has to fit in memory at once.
            IOUtils.copy(stream, fos);
            fos.close();
            messagesFragment.setPendingFile(audioFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the Clipboard service once per activity instance; clipboardIntent also serves as the
     * started flag.
     */
    private void startClipboardService(Context context) {
        if (clipboardIntent == null) {
            clipboardIntent = new Intent(context, Clipboard.class);
            startService(clipboardIntent);
        }
    }

    /**
     * Reads EXTRA_STREAM from the extras as a Uri; intents without extras are ignored.
     */
    private void handleAudioIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Uri audioUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            loadAudioFromUri(audioUri);
        }
    }

    /**
     * Gives shared plain text to the messages fragment as pending text; a text share without
     * EXTRA_TEXT only logs the event.
     */
    private void handleTextIntent(Intent intent) {
        MetricsLogger.logEvent("Message.Action.ReceiveText");
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            messagesFragment.setPendingText(sharedText);
        }
    }

    /**
     * Fetches the catalog for the given version. Only a SUCCESS result refreshes the messages
     * header; other statuses are ignored.
     */
    private void updateLanguageList(String catalogVersion) {
        LanguageManager.fetchCatalog(catalogVersion,this, new ResultCallback() {
            @Override
            public void onResult(CatalogStatus result) {
                if (result == CatalogStatus.SUCCESS) {
                    messagesFragment.updateHeader();
                }
            }
        });
    }

    /**
     * True only when the date parses as yyyy-MM-dd and the current time is after that day's
     * midnight in the default time zone, so the deprecation day counts from its first moment.
     * Null, empty or unparsable input gives false.
     */
    private boolean isDeprecated(String date) {

        if (date != null && !date.isEmpty()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date deprecationDate = dateFormat.parse(date);
                Date currentDate = new Date();

                Log.d(TAG, "Deprecation date: " + deprecationDate);
                Log.d(TAG, "Current date: " + currentDate);

                if (currentDate.after(deprecationDate)) {
                    return true;
                }
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing deprecation date: " + date, e);
                return false;
            }

        }
        return false;
    }
}
