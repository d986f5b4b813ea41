/*
 * Runs the two-pane language selector shared by the tap-to-talk (MESSAGES), conversation, share
 * and image modes. fragmentTag picks which SayHiPreferences keys and LanguageManager recent
 * categories are read and written, and the fragment's own tag decides whether the primary or the
 * secondary pane is active. setFragmentTag and both LanguageSelection callbacks must be set before
 * the view is created, because onCreateView uses them. onAttach stores the activity and registers
 * a preference listener that relabels the panes and flags a pending refresh. onStart clears the
 * flag and seeds empty recent lists, onStop records recents when the flag is set, and onDetach
 * unregisters the listener.
 */
package com.renlevik.android.sayhitranslate.messages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.conversation.chat.LanguageSelectorAdapter;
import app.language.LanguageManager;
import app.metrics.MetricsLogger;

import com.renlevik.android.sayhitranslate.ActivityCallback;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.image.LanguageSelection;
import com.renlevik.android.utils.LanguageCatalogEntry;
import com.renlevik.android.views.LanguageSelectorRecyclerView;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Undocked dual-language selector.
 * This displays a list from which the user selects the primary or secondary language
 *
 */
public class LanguageSelectorFragment extends Fragment {


    /**
     * The application context of the attached activity, set in onAttach and handed to the adapter
     * and the layout manager.
     */
    private Context appContext = null;
    /**
     * Holds the host activity from onAttach until onDetach clears it. The click listeners and
     * onCreateView read the host activity from here.
     */
    private AtomicReference<Activity> activityRef = new AtomicReference<>();

    private LanguageSelectorRecyclerView languageList = null;
    private LanguageSelectorAdapter adapter = null;
    private TextView primaryLanguageName = null;
    private TextView secondaryLanguageName = null;
    private ImageButton chevronButton = null;
    private ImageView conversationIcon = null;
    private View offlineNotice = null;

    /**
     * Created and registered in onAttach, then unregistered and dropped in onDetach.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * The last connection state. It is applied to offlineNotice in onCreateView, and by
     * setConnected once the view exists.
     */
    private boolean isConnected = false;
    /**
     * In image mode, supplies the selected items for the pane labels. In every mode it is passed
     * to the adapter and to the activity's open-selector calls.
     */
    private LanguageSelection primaryCallback;
    private LanguageSelection secondaryCallback;
    private String fragmentTag = null; //This fragment is shared among Tap, Conversation, Share, and Image modes
    /**
     * Set by the preference listener and cleared in onStart, so only changes made after onStart count.
     */
    private boolean hasPendingRefresh = false;//Track if the user changed a language preference

    /**
     * Needs the view, because languageList is only set in onCreateView. onStart calls this after
     * the view has been created.
     */
    public void scrollToTop() {
        languageList.scrollToPosition(0);
    }

    /**
     * Records the current languages as recent ones in Language Manager
     * when no recent languages are stored for this mode yet
     */
    private void logLanguagesIfMissing() {
        // In image mode the input and output lists are checked and seeded separately. Any other
        // tag, including SHARE_FRAGMENT, seeds nothing here.
        if (Objects.equals(fragmentTag, "IMAGE_TRANSLATION_FRAGMENT")) {
            if (LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.IMAGE_INPUT).isEmpty()) {
                logInputLanguages();
            }
            if (LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.IMAGE_OUTPUT).isEmpty()) {
                logOutputLanguages();
            }
        } else if (Objects.equals(fragmentTag, "CONVERSATION_FRAGMENT")) {
            if (LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.CONVERSATION).isEmpty()) {
                // Both sides are logged together, output first, because conversation and
                // tap-to-talk share one recent category.
                logOutputLanguages();
                logInputLanguages();
            }
        } else if (Objects.equals(fragmentTag, "MESSAGES_FRAGMENT")) {
            if (LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.TAP_TO_TALK).isEmpty()) {
                logOutputLanguages();
                logInputLanguages();
            }
        }
    }

    private void logInputLanguages() {
        if (Objects.equals(fragmentTag, "IMAGE_TRANSLATION_FRAGMENT")) {
            // "auto-detect" is not a concrete language, so it is never added to the image input
            // recents.
            if (!SayHiPreferences.getImageInputLanguageKey().equals("auto-detect"))
                LanguageManager.addRecentLanguage(
                        LanguageManager.RecentCategory.IMAGE_INPUT,
                        SayHiPreferences.getImageInputLanguageKey()
                );
        } else if (Objects.equals(fragmentTag, "CONVERSATION_FRAGMENT")) {
            // For conversation both languages count as input, so both keys are added.
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.CONVERSATION,
                    SayHiPreferences.getConversationPrimaryLanguage()
            );
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.CONVERSATION,
                    SayHiPreferences.getConversationSecondaryLanguage()
            );
        } else if (Objects.equals(fragmentTag, "MESSAGES_FRAGMENT")) {
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.TAP_TO_TALK,
                    SayHiPreferences.getPrimaryLanguage()
            );
        }
    }

    /**
     * Share mode records both of its languages here. The final else covers MESSAGES_FRAGMENT and
     * any other tag, including null, and adds the secondary language to TAP_TO_TALK.
     */
    private void logOutputLanguages() {
        if (Objects.equals(fragmentTag, "IMAGE_TRANSLATION_FRAGMENT")) {
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.IMAGE_OUTPUT,
                    SayHiPreferences.getImageOutputLanguageKey()
            );
        } else if (Objects.equals(fragmentTag, "CONVERSATION_FRAGMENT")) {
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.CONVERSATION,
                    SayHiPreferences.getConversationSecondaryLanguage()
            );
        } else if (Objects.equals(fragmentTag, "SHARE_FRAGMENT")) {
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.SHARE,
                    SayHiPreferences.getSharePrimaryLanguage()
            );
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.SHARE,
                    SayHiPreferences.getShareSecondaryLanguage()
            );
        } else {
            LanguageManager.addRecentLanguage(
                    LanguageManager.RecentCategory.TAP_TO_TALK,
                    SayHiPreferences.getSecondaryLanguage()
            );
        }
    }

    /**
     * Updates the language labels of language selector radio button group
     */
    public void updateLanguageLabels() {
        // A label stays null when no language resolves, and is then shown as the generic unknown
        // value.
        String primaryLanguage = null, secondaryLanguage = null;
        Configuration configuration = getResources().getConfiguration();
        if (Objects.equals(fragmentTag, "IMAGE_TRANSLATION_FRAGMENT")) {
            // Image mode takes the text from the callbacks' selected items instead of resolving
            // preference keys through LanguageManager.
            primaryLanguage = primaryCallback.getSelectedItem().getText(false);
            secondaryLanguage = secondaryCallback.getSelectedItem().getText(true);
        } else {
            LanguageCatalogEntry primary = null, secondary = null;
            if (Objects.equals(fragmentTag, "CONVERSATION_FRAGMENT")) {
                String primaryLanguageKey = SayHiPreferences.getConversationPrimaryLanguage();
                primary = LanguageManager.findLanguage(primaryLanguageKey);
                String secondaryLanguageKey = SayHiPreferences.getConversationSecondaryLanguage();
                secondary = LanguageManager.findLanguage(secondaryLanguageKey);
            } else if (Objects.equals(fragmentTag, "SHARE_FRAGMENT")) {
                String primaryLanguageKey = SayHiPreferences.getSharePrimaryLanguage();
                primary = LanguageManager.findLanguage(primaryLanguageKey);
                String secondaryLanguageKey = SayHiPreferences.getShareSecondaryLanguage();
                secondary = LanguageManager.findLanguage(secondaryLanguageKey);
            } else {
                String primaryLanguageKey = SayHiPreferences.getPrimaryLanguage();
                primary = LanguageManager.findLanguage(primaryLanguageKey);
                String secondaryLanguageKey = SayHiPreferences.getSecondaryLanguage();
                secondary = LanguageManager.findLanguage(secondaryLanguageKey);
            }
            // findLanguage can return null for a key it does not know, which leaves that label
            // null.
            if (primary != null) primaryLanguage = primary.getIdentifier();
            if (secondary != null) secondaryLanguage = secondary.getIdentifier();
        }
        // The pane's selected state follows isPrimarySelected. A selected pane shows an up
        // triangle and an unselected one a down triangle.
        primaryLanguageName.setSelected(isPrimarySelected());
        if (primaryLanguage == null) {
            primaryLanguageName.setText(getString(R.string.generic_unknown_value));
        } else {
            // The right-to-left branch swaps the side of the arrow and the padding. For example,
            // in left-to-right with the primary pane selected and identifier English, this yields
            // "▲ English  " while the secondary label reads "  Spanish ▼".
            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                   if (primaryLanguageName.isSelected()) {
                    primaryLanguageName.setText("  " + primaryLanguage + " \u25B2");
                } else {
                    primaryLanguageName.setText("  " + primaryLanguage + " \u25BC");
                }
            } else {
                if (primaryLanguageName.isSelected()) {
                    primaryLanguageName.setText("\u25B2 " + primaryLanguage +"  ");
                } else {
                    primaryLanguageName.setText("\u25BC " + primaryLanguage + "  ");
                }
            }
        }

        // The secondary pane takes the opposite state, so exactly one of the two panes is marked
        // selected.
        secondaryLanguageName.setSelected(!isPrimarySelected());
        if (secondaryLanguage ==  null) {
            secondaryLanguageName.setText(getString(R.string.generic_unknown_value));
        } else {
            if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                if (secondaryLanguageName.isSelected()) {
                    secondaryLanguageName.setText("\u25B2 " + secondaryLanguage + "  ");
                } else {
                    secondaryLanguageName.setText("\u25BC " + secondaryLanguage + "  ");
                }
            } else {
                if (secondaryLanguageName.isSelected()) {
                    secondaryLanguageName.setText("  " + secondaryLanguage + " \u25B2");
                } else {
                    secondaryLanguageName.setText("  " + secondaryLanguage + " \u25BC");
                }
            }
        }
    }

    /**
     *  Tell us which fragment we're coming from
     * @param fragmentName the tag of the calling fragment
     */
    public void setFragmentTag(String fragmentName) {
        // Must be called before onCreateView, which calls equals on fragmentTag and throws if it
        // is null.
        fragmentTag = fragmentName;
    }

    /**
     *  When the fragment is detached, remove the listener so no memory leak happens
     */
    @Override
    public void onDetach() {
        Log.d("LangSelectorFragment", "entering onDetach()");

        super.onDetach();
        // With the reference cleared, pane clicks do nothing, and the compareAndSet in the next
        // onAttach can store the new activity.
        activityRef.set(null);
        if ( preferenceListener != null ) {
            SayHiPreferences.unregisterListener(preferenceListener);
            preferenceListener = null;
        }
    }

    /**
     * Ensures that our most recently used languages are updated in Language Manager
     */
    @Override
    public void onStart() {
        super.onStart();
        // A preference change left over from an earlier visible period must not trigger recent
        // logging in this onStop.
        hasPendingRefresh = false;
        // Runs before the list is shown, so each mode has at least its current languages among the
        // recents.
        logLanguagesIfMissing();
        scrollToTop(); //scroll to top of list
        // The chevron appears only in image and share modes.
        if (Objects.equals(fragmentTag, "IMAGE_TRANSLATION_FRAGMENT") || Objects.equals(fragmentTag,"SHARE_FRAGMENT"))
            chevronButton.setVisibility(View.VISIBLE);
        else
            chevronButton.setVisibility(View.GONE);
        // The conversation icon appears only in conversation mode.
        if (Objects.equals(fragmentTag, "CONVERSATION_FRAGMENT"))
            conversationIcon.setVisibility(View.VISIBLE);
        else
            conversationIcon.setVisibility(View.GONE);
    }

    /**
     * Checks if the user has changed a language from last time, refresh LanguageManager data
     */
    @Override
    public void onStop() {
        super.onStop();
        // Which pane is active decides whether input or output recents are recorded. The flag is
        // not reset here but in the next onStart.
        if (isPrimarySelected() && hasPendingRefresh)
            logInputLanguages();
        if (!isPrimarySelected() && hasPendingRefresh)
            logOutputLanguages();
    }

    public void setConnected(boolean connected) {
        this.isConnected = connected;
        // Before the view exists only the flag is stored, and onCreateView applies it later.
        if (offlineNotice != null) {
            Log.d("LangSelectorFragment", "Connected frag " + isConnected);
            if (this.isConnected) {
                offlineNotice.setVisibility(View.GONE);
            } else {
                offlineNotice.setVisibility(View.VISIBLE);
            }
        }
    }

    public LanguageSelection getPrimaryCallback() {
        return primaryCallback;
    }

    public LanguageSelection getSecondaryCallback() {
        return secondaryCallback;
    }

    /**
     * Check if the Primary LanguageSelection was currently selected
     */
    public boolean isPrimarySelected() {
        // Any tag other than the primary selector tag, including null, counts as the secondary
        // pane. getString needs the fragment to be attached.
        return TextUtils.equals(getTag(), getString(R.string.language_selector_primary_language_selector_tag));
    }

    /**
     * Set the Secondary LanguageSelection
     * @param secondaryCallback the given SecondaryCallback
     */
    public void setSecondaryCallback(LanguageSelection secondaryCallback) {
        this.secondaryCallback = secondaryCallback;
    }

    /**
     * Set the Primary LanguageSelection
     * @param primaryCallback the given PrimaryCallback
     */
    public void setPrimaryCallback(LanguageSelection primaryCallback) {
        this.primaryCallback = primaryCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("LangSelectorFragment", "in LangSelectorFragment::onCreateView()");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_languages, container, false);

        languageList = v.findViewById(R.id.language_list);
        // Only share mode passes the display height to the list. Every other mode passes 0.
        if (fragmentTag.equals("SHARE_FRAGMENT") && getActivity() != null) {
            Point displaySize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
            languageList.setScreenHeight(displaySize.y);
        } else {
            languageList.setScreenHeight(0);
        }
        //Map callbacks to adapter
        ActivityCallback callback = (ActivityCallback) activityRef.get();
        // Falls back to getActivity() when no activity has been stored yet. Either value must implement
        // ActivityCallback, or the cast throws.
        if (callback == null)
            callback = (ActivityCallback) getActivity();
        // The adapter gets the fragment, the activity callback, the mode tag, the context and both
        // selection callbacks before it is attached to the list.
        adapter = new LanguageSelectorAdapter(this, callback);
        adapter.setFragmentName(fragmentTag);
        adapter.setContext(appContext);
        adapter.setPrimaryList(primaryCallback);
        adapter.setSecondaryList(secondaryCallback);
        languageList.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(appContext);
        languageList.setLayoutManager(llm);

        primaryLanguageName = v.findViewById(R.id.lang_primary_language_name);
        secondaryLanguageName = v.findViewById(R.id.lang_secondary_language_name);
        chevronButton = v.findViewById(R.id.lt_language_selector_chevron_button);
        conversationIcon = v.findViewById(R.id.conversation_icon);
        offlineNotice = v.findViewById(R.id.offline_notice);

        /* Clicking the pane that is not selected opens that pane's selector;
           clicking the selected pane closes the selector. */
        primaryLanguageName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing while no activity is stored, for example after onDetach has
                // cleared the reference.
                if (activityRef.get() != null) {
                    ActivityCallback callback = (ActivityCallback) activityRef.get();
                    if (!isPrimarySelected()) {
                        callback.openPrimaryLanguageSelector(true, getPrimaryCallback(), getSecondaryCallback());
                    } else {
                        callback.closeLanguageSelector(true);
                    }
                }
            }
        });
        secondaryLanguageName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityRef.get() != null) {
                    ActivityCallback callback = (ActivityCallback) activityRef.get();
                    if (isPrimarySelected()) {
                        callback.openSecondaryLanguageSelector(true, getPrimaryCallback(), getSecondaryCallback());
                    } else {
                        callback.closeLanguageSelector(true);
                    }
                }
            }
        });
        // The adapter's mode follows the active pane, so the list serves either the primary or the
        // secondary selection.
        adapter.setPrimaryMode(isPrimarySelected());
        // Applies any connection state that setConnected stored before the view existed.
        if (isConnected) {
            offlineNotice.setVisibility(View.GONE);
        } else {
            offlineNotice.setVisibility(View.VISIBLE);
        }

        // Must run after the label views are found above, because it writes to them directly.
        updateLanguageLabels();
        MetricsLogger.logScreen("Dual Language Selector");
        return v;
    }

    /**
     * When attached, registers a listener that refreshes the language labels
     * whenever one of the language preferences changes
     * @param context the given Context
     */
    @Override
    public void onAttach(Context context) {
        Log.d("LangSelectorFragment", "entering onAttach()");

        super.onAttach(context);

        // Stores the activity only when the reference is empty, for example on first attach or
        // after onDetach has cleared it.
        activityRef.compareAndSet(null, getActivity());
        appContext = activityRef.get().getApplicationContext();
        // On a later attach the adapter from the earlier view still exists and is given the new
        // context.
        if (adapter != null) {
            adapter.setContext(appContext);
        }

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A change to any of the eight language keys relabels the panes, even a key that
                // belongs to another mode.
                if (key.equals("primary-language") || key.equals("secondary-language")
                ||  key.equals("conversation-primary-language") || key.equals("conversation-secondary-language")
                        || key.equals("image translation input language key") || key.equals("image translation output language key")
                || key.equals("share-primary-language") || key.equals("share-secondary-language")
                ) {
                    updateLanguageLabels();
                    hasPendingRefresh = true;
                }
            }
        };
        // Each attach registers a fresh listener, and onDetach removes it again.
        SayHiPreferences.registerListener(preferenceListener);
    }



}
