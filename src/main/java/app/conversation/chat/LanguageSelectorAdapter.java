package app.conversation.chat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.language.LanguageManager;
import app.translate.listener.TranslateClickListener;
import app.network.ServiceRequestHandler;
import app.service.request.tts.TtsRequest;

import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.sayhitranslate.ActivityCallback;
import com.renlevik.android.sayhitranslate.MainActivity;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.conversation.LanguageNotSupportedDialog;
import com.renlevik.android.sayhitranslate.image.LanguageItem;
import com.renlevik.android.sayhitranslate.image.LanguageSelection;
import com.renlevik.android.sayhitranslate.messages.LanguageSelectorFragment;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.util.List;
import java.util.Objects;

/**
 * This class provides an interface between the language selection
 * fragment and the data
 * It is responsible for the layout of the boxes containing the individual
 * languages and associated buttons
 */
public class LanguageSelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    private String fragmentName = "";
    private LanguageSelection primaryList, secondaryList;

    /**
     * Indicates whether the primary language is being selected
     */
    protected boolean primaryMode;

    /**
     * How many items precede the list of all languages on the RecyclerView
     * (the recent languages plus their header box)
     */
    public int getHeaderCount() {
        // A count of 0 means there is no recent title either, so the all-languages title moves to
        // position 0.
        int recentLangCount = getCurrentLanguages().size();  // number of recent languages have been chosen

        if (recentLangCount == 0) {
            return 0;
        } else {
            return recentLangCount + 1;
        }
    }

    /**
     * Returns the recent {@link LanguageCatalogEntry} list depending on the fragment from which the
     * list view has been called
     */
    public List<LanguageCatalogEntry> getCurrentLanguages() {
        // Objects.equals keeps these comparisons valid when fragmentName is null. Only the image
        // fragment splits recents by primary or secondary mode. Every other name, including the
        // messages fragment, falls back to the tap-to-talk recents.
        if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT")) {
            if (primaryMode) {
                return LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.IMAGE_INPUT);
            } else {
                return LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.IMAGE_OUTPUT);
            }
        }

        if (Objects.equals(fragmentName, "CONVERSATION_FRAGMENT")) {
            return LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.CONVERSATION);
        }

        if (Objects.equals(fragmentName, "SHARE_FRAGMENT")) {
            return LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.SHARE);
        }

        return LanguageManager.getRecentLanguages(LanguageManager.RecentCategory.TAP_TO_TALK);
    }

    /**
     * Get a list of all languages to be filtered according to the search.
     * If invoked by the image translation fragment, returns null.
     */
    public List<LanguageCatalogEntry> getFilteredLanguages() {
        List<LanguageCatalogEntry> fl = LanguageManager.getLanguages();
        if (fl == null) return null;
        // fragmentName must not be null here, because a switch on a null String throws
        // NullPointerException.
        switch (fragmentName) {
            case "IMAGE_TRANSLATION_FRAGMENT":
                /*
                 * The image fragment doesn't have a filtered list and uses its own LanguageSelection
                 * Return null to avoid problems
                 */
                fl = null;
                break;
            case "MESSAGES_FRAGMENT":
                // No filtering done here at present
            case "CONVERSATION_FRAGMENT":
                // No filtering done here at present
            default:
                break;
        }
        return fl;
    }

    /**
     * Returns current language code depending on language mode (primary or secondary)
     * as well as the fragment from which the adapter has been invoked
     */
    public String getSelectedLanguageCode() {
        if (primaryMode) {
            if (Objects.equals(fragmentName, "CONVERSATION_FRAGMENT")) {
                return SayHiPreferences.getConversationPrimaryLanguage();
            } else if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT")) {
                return SayHiPreferences.getImageInputLanguageKey();
            } else if (Objects.equals(fragmentName, "SHARE_FRAGMENT")) {
                return SayHiPreferences.getSharePrimaryLanguage();
            } else {
                return SayHiPreferences.getPrimaryLanguage();
            }
        } else {
            if (Objects.equals(fragmentName, "CONVERSATION_FRAGMENT")) {
                return SayHiPreferences.getConversationSecondaryLanguage();
            } else if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT")) {
                return SayHiPreferences.getImageOutputLanguageKey();
            } else if (Objects.equals(fragmentName, "SHARE_FRAGMENT")) {
                return SayHiPreferences.getShareSecondaryLanguage();
            } else {
                return SayHiPreferences.getSecondaryLanguage();
            }
        }
    }

    /**
     * Index into the filtered list, or into the image item list for the image fragment, never an
     * adapter position. The row on screen is this value plus the header count plus 1.
     */
    int selectedPosition = -1; // no position selected when -1

    private ActivityCallback hostActivity;
    private LanguageSelectorFragment parentFragment;

    /**
     * Constructor
     */
    public LanguageSelectorAdapter(LanguageSelectorFragment fragment, ActivityCallback hostActivity) {
        this.parentFragment = fragment;
        this.hostActivity = hostActivity;
    }

    /**
     * Returns fragment name from which the {@link LanguageSelectorAdapter} is invoked
     */
    public String getFragmentName() {
        return fragmentName;
    }

    public boolean isPrimaryMode() {
        return primaryMode;
    }

    /**
     * Set the mode for the Adapter depending on which area of the screen
     * needs the language set
     *
     * @param primaryMode True for primary, false for secondary
     */
    public void setPrimaryMode(Boolean primaryMode) {
        // The fragment name must be set before this call, since every branch depends on it. For
        // the image fragment, the matching LanguageSelection must also be set.
        this.primaryMode = primaryMode;
        if (primaryMode) {
            if (Objects.equals(fragmentName, "CONVERSATION_FRAGMENT")) {
                selectLanguage(SayHiPreferences.getConversationPrimaryLanguage());
            }
            else if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT"))
            {
                // The image lists keep their own selected index, so it is reused instead of
                // searching by code.
                selectedPosition = primaryList.getSelectedIndex();
            }
            else if (Objects.equals(fragmentName, "SHARE_FRAGMENT")) {
                selectLanguage(SayHiPreferences.getSharePrimaryLanguage());
            } else {
                selectLanguage(SayHiPreferences.getPrimaryLanguage());
            }
        } else {
            if (Objects.equals(fragmentName, "CONVERSATION_FRAGMENT")) {
                selectLanguage(SayHiPreferences.getConversationSecondaryLanguage());
            }
            else if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT"))
            {
                selectedPosition = secondaryList.getSelectedIndex();
            }
            else if (Objects.equals(fragmentName, "SHARE_FRAGMENT")) {
                selectLanguage(SayHiPreferences.getShareSecondaryLanguage());
            } else {
                selectLanguage(SayHiPreferences.getSecondaryLanguage());
            }
        }
    }

    /**
     * Sets the name of the fragment from which the {@link LanguageSelectorAdapter} is invoked
     *
     * @param name name of the fragment
     */
    public void setFragmentName(String name) {
        fragmentName = name;
    }

    /**
     * Selects language according to language code provided
     *
     * @param languageCode language code
     */
    public void selectLanguage(String languageCode) {
            // Set at -1 first because the clicked item
            // may not always be in the list
            selectedPosition = -1;
            // Counts positions in the searched list, so the result is a list index, not an adapter
            // position.
            int index = 0;
            if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT"))
            {
                List<LanguageItem> imageList;
                if(isPrimaryMode())
                {
                    imageList = primaryList.getItems();
                }
                else
                {
                    imageList = secondaryList.getItems();
                }
                if (imageList == null) {
                    return;
                }

                // The first item with a matching code wins.
                while (index < imageList.size()) {
                    if (Objects.equals(imageList.get(index).getCode(), languageCode)) {
                        selectedPosition = index;
                        return;
                    }
                    index++;
                }
            }
            else
            {
                // A null code or a missing full list leaves selectedPosition at -1.
                if (languageCode == null || getFilteredLanguages() == null) return;
                for (LanguageCatalogEntry entry : getFilteredLanguages()) {
                    if (languageCode.equals(entry.getIdentifier())) {
                        selectedPosition = index;
                        return;
                    }
                    index++;
                }
            }
    }

    /**
     * Returns the context of the Adapter
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sets the list of languages for secondary language
     *
     * @param secondaryList list of secondary languages
     */
    public void setSecondaryList(LanguageSelection secondaryList) {
        this.secondaryList = secondaryList;
    }

    @Override
    public int getItemViewType(int position) {
        // View types: 1 is the recent title, 2 the all-languages title, 0 a language row. Position
        // 0 holds the recent title only when there are recent languages, otherwise the
        // all-languages title. When there are recents, the all-languages title sits at the header
        // count, e.g. position 4 for 3 recent languages.
        if (position == 0) {
            if (getCurrentLanguages().size() > 0) {
                return 1;
            } else {
                return 2;
            }
        } else if (getCurrentLanguages().size() > 0 && (position - getHeaderCount() == 0)) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == 1) {
            // The title text is set once at creation. This holds because RecyclerView only reuses
            // a holder for the view type it was created with, and each title type has a single
            // text.
            final View view = layoutInflater.inflate(R.layout.language_list_section_title, parent, false);
            SectionTitleHolder section = new SectionTitleHolder(view);
            section.titleText.setText(R.string.recent_language_list_title);
            return section;
        } else if (viewType == 2) {
            final View view = layoutInflater.inflate(R.layout.language_list_section_title, parent, false);
            SectionTitleHolder section = new SectionTitleHolder(view);
            section.titleText.setText(R.string.all_language_list_title);
            return section;
        } else {
            final View view = layoutInflater.inflate(R.layout.language_in_list, parent, false);
            return new LanguageHolder(view);
        }
    }

    /**
     * @param position The position value is the same as the object position of
     *                 the non-adjusted list of languages
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LanguageHolder) {
            final LanguageHolder myHolder = (LanguageHolder) holder;

            if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT")) {
                bindImageItem(myHolder, position);
                return;
            }
            // work out whether to use the recent or the filtered list
            // based on whether the position is inside or outside the offset
            // of the recent list
            final LanguageCatalogEntry lang;
            // Recent rows occupy positions 1 up to the recent count, after the title at 0. Every
            // later row belongs to the full list, offset by the header count and the second title.
            // With 3 recent languages, positions 1-3 map to recent 0-2 and position 5 maps to full
            // list 0. With none, position 1 maps to full list 0.
            if (position < getCurrentLanguages().size() + 1) {
                lang = getCurrentLanguages().get(position - 1);
            } else {
                lang = getFilteredLanguages().get((position - getHeaderCount()) - 1);
            }


            myHolder.nameText.setText(lang.getDisplayName());
            myHolder.flagImage.setImageDrawable(lang.getFlag());
            // if this matches the currently set language
            // then set the correct UI for this row
            // as a current selection, indent it, make
            // it bold and add the controls inside
            if (lang.getIdentifier().equals(getSelectedLanguageCode())) {
                // In the conversation fragment, only conversation languages get the expanded controls.
                if (fragmentName != "CONVERSATION_FRAGMENT" || lang.supportsConversation()) {
                    Log.d("LangSelectorAdapter", "Inflating position " + position);

                    // No-op handler here
                    myHolder.rowView.setOnClickListener(null);

                    myHolder.rowView.setSelected(true);
                    myHolder.focusedGroup.setVisibility(View.VISIBLE);
                    myHolder.nameText.setTypeface(Typeface.DEFAULT_BOLD);

                    if (Objects.equals(getFragmentName(), "CONVERSATION_FRAGMENT")) {
                        myHolder.inputGroup.setVisibility(View.GONE);
                    } else {
                        myHolder.inputGroup.setVisibility(View.VISIBLE);
                    }

                    myHolder.inputSpinner.setOnItemSelectedListener(null);    // Guard against event re-entrancy
                    int inputIndex = SayHiPreferences.getInputMode(lang.getIdentifier());
                    if (!lang.isAsrAvailable()) {
                        inputIndex = 0; //Without speech recognition - force input mode value 0 (type only)
                    }
                    myHolder.inputSpinner.setSelection(inputIndex);
                    myHolder.inputSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int selection, long id) {
                                    int selectedInputIndex = myHolder.inputSpinner.getSelectedItemPosition();
                                    // A language without speech recognition always shows type input, and
                                    // that forced index is never written back, so its stored mode
                                    // stays as it was.
                                    if (lang.isAsrAvailable() && selectedInputIndex != SayHiPreferences.getInputMode(lang.getIdentifier())) {
                                        SayHiPreferences.setInputMode(lang.getIdentifier(), selectedInputIndex);
                                    }
                                    // Only indices 0 and 1 have detail texts; any other index
                                    // leaves the previous text in place.
                                    if (selectedInputIndex == 0) {
                                        myHolder.inputDetails.setText(R.string.language_in_list_language_input_type_details);
                                    } else if (selectedInputIndex == 1) {
                                        myHolder.inputDetails.setText(R.string.language_in_list_language_input_speak_details);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    Log.d("LangSelectorAdapter", "Nothing selected for input");
                                }
                            }
                    );


                    myHolder.voiceSpinner.setOnItemSelectedListener(null);
                    // Only languages with both voices read the stored gender. Other languages with a
                    // female voice always show female (index 0), the rest show male (index 1).
                    boolean voiceGender = lang.hasFemaleVoice();
                    if (voiceGender) {
                        if (lang.hasMaleVoice()) {
                            // Only now allow the user to specify
                            // the voice gender
                            voiceGender = SayHiPreferences.isUseFemaleVoice(lang.getIdentifier());
                        }
                    }
                    // Female voice is the first entry, male the second
                    int voiceIndex = voiceGender ? 0 : 1;
                    myHolder.voiceSpinner.setSelection(voiceIndex);

                    myHolder.voiceSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int selection, long id) {
                                    int selectedVoiceIndex = adapterView.getSelectedItemPosition();
                                    boolean desiredValue = (selectedVoiceIndex == 0);
                                    // Only a real change is persisted and spoken; picking the
                                    // stored value again does nothing.
                                    if (desiredValue != SayHiPreferences.isUseFemaleVoice(lang.getIdentifier())) {
                                        Log.d("LangSelectorAdapter", "Selected new voice gender value female="+desiredValue+" for "+lang.getName()+ " : Was "+ SayHiPreferences.isUseFemaleVoice(lang.getIdentifier()));
                                        SayHiPreferences.setUseFemaleVoice(lang.getIdentifier(), desiredValue);
                                        sendLanguageSelectEvent(lang, lang.getShortName());
                                        float currentVoiceSpeed = SayHiPreferences.getVoiceSpeed(lang.getIdentifier(), SayHiPreferences.isUseFemaleVoice(lang.getIdentifier()));
                                        // Inverse of the seek bar mapping: progress = (speed -
                                        // 0.5) * 100, truncated, so speed 1.0 gives 50 and 0.75
                                        // gives 25. Speed is stored per gender, so switching
                                        // gender reloads the bar for the newly chosen voice.
                                        int speed = (int) ((currentVoiceSpeed - 0.5f) * 100.0f);
                                        myHolder.speedSeekBar.setProgress(speed);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    Log.d("LangSelectorAdapter", "Nothing selected for gender");
                                }
                            }
                    );

                    boolean visible;
                    boolean enable;

                    visible = lang.isAsrAvailable();
                    myHolder.inputGroup.setEnabled(visible);
                    setChildrenEnabled(myHolder.inputGroup);

                    // Voice choice is enabled only for languages with both voices, the same case in
                    // which the spinner reads the stored gender.
                    enable = lang.hasFemaleVoice() && lang.hasMaleVoice();
                    myHolder.voiceGroup.setEnabled(enable);
                    setChildrenEnabled(myHolder.voiceGroup);

                    myHolder.speedGroup.setEnabled(lang.isTtsAvailable());
                    setChildrenEnabled(myHolder.speedGroup);

                    if (lang.isTtsAvailable()) {
                        // The speed listener is attached only for languages with speech synthesis;
                        // otherwise the bar is reset and the voice spinner is replaced by the
                        // unavailable view.
                        myHolder.speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Progress 0 maps to speed 0.5 and progress 50 to 1.0. The speed
                                // is stored under the current gender preference, the same key used
                                // when reading it back.
                                float desiredValue = seekBar.getProgress() / 100.0f + 0.5f;
                                SayHiPreferences.setVoiceSpeed(lang.getIdentifier(),SayHiPreferences.isUseFemaleVoice(lang.getIdentifier()), desiredValue);

                                sendLanguageSelectEvent(lang,lang.getShortName());
                            }
                        });
                        // Set the initial seekbar value
                        float currentSpeed = SayHiPreferences.getVoiceSpeed(lang.getIdentifier(), SayHiPreferences.isUseFemaleVoice(lang.getIdentifier()));
                        int current = (int) ((currentSpeed - 0.5f) * 100.0f);
                        myHolder.speedSeekBar.setProgress(current);
                        myHolder.voiceUnavailableView.setVisibility(View.GONE);
                        myHolder.voiceSpinner.setVisibility(View.VISIBLE);
                    } else {
                        // Progress 50 is the bar position for speed 1.0 under the mapping used
                        // above.
                        myHolder.speedSeekBar.setProgress(50);
                        myHolder.voiceUnavailableView.setVisibility(View.VISIBLE);
                        myHolder.voiceSpinner.setVisibility(View.GONE);
                    }

                    if (isPrimaryMode()) {
                        myHolder.nameText.setTextColor(getContext().getResources().getColor(R.color.sayHiBlue));
                    } else {
                        myHolder.nameText.setTextColor(getContext().getResources().getColor(R.color.sayHiGreen));
                    }
                }
            } else {
                // if the language has no conversation support and it is conversation, it will not be selectable
                if (fragmentName.equals("CONVERSATION_FRAGMENT") && !lang.supportsConversation()) {
                    // In the conversation fragment, a non-conversation row is greyed out, and a tap opens
                    // the not-supported dialog instead of changing the language.
                    myHolder.rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LanguageNotSupportedDialog(lang.getIdentifier(), parentFragment.isPrimarySelected(), (MainActivity) hostActivity)
                                    .show(parentFragment.getFragmentManager(), "LanguageNotSupported");
                        }
                    });
                    myHolder.nameText.setTextColor(getContext().getResources().getColor(R.color.mediumGreyWithDarkOpposite));
                    myHolder.nameText.setTypeface(Typeface.DEFAULT);
                    myHolder.rowView.setSelected(false);
                    myHolder.focusedGroup.setVisibility(View.GONE);
                } else {
                    if (fragmentName == "CONVERSATION_FRAGMENT") {
                        myHolder.nameText.setTextColor(getContext().getResources().getColor(R.color.strongTextColor));
                    } else {
                        myHolder.nameText.setTextColor(getContext().getResources().getColor(R.color.standardTextColor));
                    }

                    // If this is the currently selected language, do nothing
                    // Otherwise, add the click handlers and send the select
                    myHolder.rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both values must be read before the preference write and the
                            // selectedPosition change below, because they locate the row that was
                            // selected until now. selectedPosition is an index into the filtered
                            // list, so its row is that index plus the header count plus the "all
                            // languages" title. With 3 recent languages and selectedPosition 2,
                            // this gives 2 + 4 + 1 = 7.
                            final int previousSelectedPosition = selectedPosition + getHeaderCount() + 1;
                            final int previousIndex = indexOfLanguage(getSelectedLanguageCode());

                            if (isPrimaryMode()) {
                                if (Objects.equals(fragmentName, "CONVERSATION_FRAGMENT")) {
                                    SayHiPreferences.setConversationPrimaryLanguage(lang.getIdentifier());
                                } else if (Objects.equals(fragmentName, "SHARE_FRAGMENT")) {
                                    SayHiPreferences.setSharePrimaryLanguage(lang.getIdentifier());
                                } else {
                                    SayHiPreferences.setPrimaryLanguage(lang.getIdentifier());
                                }
                            } else {
                                if (Objects.equals(fragmentName, "CONVERSATION_FRAGMENT")) {
                                    SayHiPreferences.setConversationSecondaryLanguage(lang.getIdentifier());
                                } else if (Objects.equals(fragmentName, "SHARE_FRAGMENT")) {
                                    SayHiPreferences.setShareSecondaryLanguage(lang.getIdentifier());
                                } else {
                                    SayHiPreferences.setSecondaryLanguage(lang.getIdentifier());
                                }
                            }

                            // If this is the case, it was in the list of all languages
                            // rather than in the user saved list
                            // and we need to update both the position for highlighting
                            // *and* the corresponding element in the saved list
                            if (position >= getHeaderCount()) {
                                // For a full list row, position minus header count minus the title
                                // gives the filtered index; e.g. position 6 with 3 recent
                                // languages gives 1. The same language may also appear in the
                                // recent section, so that row is refreshed too.
                                selectedPosition = (position - getHeaderCount()) - 1;
                                String code = getFilteredLanguages().get(selectedPosition).getIdentifier();
                                int newHighlighted = indexOfLanguage(code);
                                if (newHighlighted >= 0) {
                                    notifyItemChanged(newHighlighted);
                                }
                            } else {
                                // Recent rows start at position 1, after the recent title.
                                // selectLanguage then finds the language's index in the full list
                                // so its row there is highlighted as well; if the language is
                                // absent, selectedPosition stays -1.
                                String code = getCurrentLanguages().get(position - 1).getIdentifier();
                                selectLanguage(code);
                                notifyItemChanged(selectedPosition + getHeaderCount() + 1);
                            }

                            // Refresh the content of the previously selected language
                            notifyItemChanged(previousSelectedPosition);
                            notifyItemChanged(position);

                            // Refresh the content of the corresponding element in the non-filtered
                            // list if it is present in the separate, maintained list of non-filtered
                            // recent languages to behave properly
                            if (previousIndex >=0 ) {
                                notifyItemChanged(previousIndex);
                            }

                            sendLanguageSelectEvent(lang,lang.getShortName());
                        }
                    });

                    myHolder.nameText.setTypeface(Typeface.DEFAULT);
                    myHolder.rowView.setSelected(false);
                    myHolder.focusedGroup.setVisibility(View.GONE);
                    // A recycled holder may still carry listeners from a selected row, and those
                    // listeners captured that row's language. Clearing them stops this row's
                    // widgets from writing preferences for another language.
                    myHolder.inputSpinner.setOnItemSelectedListener(null);
                    myHolder.voiceSpinner.setOnItemSelectedListener(null);
                    myHolder.speedSeekBar.setOnSeekBarChangeListener(null);
                    myHolder.speedSeekBar.setProgress(50);
                }
            }
        }
    }

    /**
     * Each child copies the enabled state of its immediate parent before descending, so the whole
     * subtree ends up matching the top group. The group itself must be enabled or disabled before
     * this is called.
     */
    protected void setChildrenEnabled(ViewGroup parent) {
        for (int i=0;i<parent.getChildCount();i++){
            View child = parent.getChildAt(i);
            child.setEnabled(parent.isEnabled());
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup)child);
            }
        }
    }

    protected void sendLanguageSelectEvent(LanguageCatalogEntry lang, String shortName) {
        // Only languages with speech synthesis are spoken; other languages are selected silently.
        if (lang.isTtsAvailable()) {
            // Let's re-use TTS to speak the current language
            boolean femaleVoice = SayHiPreferences.isUseFemaleVoice(lang.getIdentifier());
            // The female-voice preference is both the key for the stored speed and the request's
            // voice.
            float currentSpeed = SayHiPreferences.getVoiceSpeed(lang.getIdentifier(), femaleVoice);
            AudioComponentFactory.enable();
            final TtsRequest request = new TtsRequest();
            request.withLanguage(lang.getIdentifier());
            request.withLocale("languageSelect");
            request.withFemaleVoice(femaleVoice);
            request.withText(shortName);
            // A negative stored speed leaves the request's default speed in place.
            if (currentSpeed>=0f) {
                request.setSpeed(currentSpeed);
            }
            ServiceRequestHandler handler = new ServiceRequestHandler();
            // A handler of its own, as for replays: the shared one holds the message under way.
            handler.setTtsListener(new TranslateClickListener.ResponseHandler());
            handler.handleTtsRequest(request);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPrimaryList(LanguageSelection primaryList) {
        this.primaryList = primaryList;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        if (Objects.equals(fragmentName, "IMAGE_TRANSLATION_FRAGMENT"))
        {
            if(primaryMode)
            {
                // The image fragment counts its own item lists; the matching list must have been
                // set, or this throws.
                itemCount = (primaryList.getItems() == null)? 0: primaryList.getItems().size();
            }
            else
            {
                itemCount = (secondaryList.getItems()== null)? 0: secondaryList.getItems().size();
            }
        }
        else
        {
            // A null catalog yields no language rows, but the title rows remain.
            itemCount = (getFilteredLanguages()==null)? 0: getFilteredLanguages().size();
        }
        // The extra 1 is the "all languages" title, which is present even with no recent languages
        // and is not part of the header count. For 3 recent and 100 languages this gives 4 + 100 +
        // 1 = 105 rows.
        return getHeaderCount() + itemCount + 1;
    }


    /**
     * Returns index of the position of corresponding language in the recent list
     *
     * @param languageCode language code
     * @return the adapter position, or -1 if the language is not in the recent list
     */
    public int indexOfLanguage(String languageCode) {
        // Returns the adapter position, not the list index: recent rows start at 1 because the
        // recent title takes position 0.
        for (int index = 0; index < getCurrentLanguages().size(); index++) {
            if (getCurrentLanguages().get(index).getIdentifier().equals(languageCode)) {
                return index + 1;
            }
        }
        return -1;
    }

    /**
     * Colours and seek bar activation are chosen from the mode at the time the holder is created,
     * and the context must already be set through setContext. A holder keeps these if it is reused
     * after the mode changes.
     */
    public class LanguageHolder extends RecyclerView.ViewHolder {

        View rowView;
        TextView nameText;
        ImageView flagImage;
        ViewGroup voiceGroup;
        ViewGroup focusedGroup;
        ViewGroup inputGroup;
        TextView inputDetails;
        Spinner inputSpinner;
        View separatorView;
        Spinner voiceSpinner;
        View voiceUnavailableView;
        ViewGroup speedGroup;
        SeekBar speedSeekBar;

        public LanguageHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            this.nameText = rowView.findViewById(R.id.language_name);
            separatorView = rowView.findViewById(R.id.language_name_separator);
            this.focusedGroup = rowView.findViewById(R.id.language_focused_viewgroup);
            this.inputGroup = rowView.findViewById(R.id.language_input_viewgroup);
            this.inputDetails = rowView.findViewById(R.id.language_input_details);
            this.inputSpinner = rowView.findViewById(R.id.language_input_selector);
            this.voiceGroup = rowView.findViewById(R.id.language_voice_viewgroup);
            this.voiceSpinner = rowView.findViewById(R.id.language_voice_selector);
            this.speedSeekBar = rowView.findViewById(R.id.language_speed_selector);
            this.speedGroup = rowView.findViewById(R.id.language_speed_viewgroup);
            this.flagImage = rowView.findViewById(R.id.language_flag);
            this.voiceUnavailableView = rowView.findViewById(R.id.language_voice_selector_unavailable);

            Drawable separatorBgdDrawable;
            ColorStateList nameTextColorSet;
            if (isPrimaryMode()) {
                separatorBgdDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.primary_language_row_background_drawable, null);
                nameTextColorSet = ResourcesCompat.getColorStateList(context.getResources(), R.color.primary_language_row_text_color_set, null);
                speedSeekBar.setActivated(true);
            } else {
                separatorBgdDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.secondary_language_row_background_drawable, null);
                nameTextColorSet = ResourcesCompat.getColorStateList(context.getResources(), R.color.secondary_language_row_text_color_set, null);
                speedSeekBar.setActivated(false);
            }

            separatorView.setBackground(separatorBgdDrawable);

            nameText.setTextColor(nameTextColorSet);
        }
    }

    public class SectionTitleHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        View sectionView;

        public SectionTitleHolder(View itemView) {
            super(itemView);
            sectionView = itemView.findViewById(R.id.section_title_view_holder);
            titleText = itemView.findViewById(R.id.section_title);
            sectionView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Prevents passing clicks from recyclerview to the
                    // language view under the section headers
                    return true;
                }
            });
        }
    }

    /**
     * Set up recycler view item in case the adapter is used for image translation
     *
     * @param myHolder instance of {@link LanguageHolder}
     * @param position current position on the recycler view
     */
    public void bindImageItem(LanguageHolder myHolder, int position) {
        LanguageSelection imageSelection;
        if (primaryMode) {
            imageSelection = primaryList;
        } else {
            imageSelection = secondaryList;
        }
        String languageCode;
        int index;

        // Name and flag of clicked language
        if (position > getHeaderCount()) {
            // Full list rows come from the image LanguageItem list, and recent rows come from the
            // catalog recents. Both yield a code to compare with the stored image input or output
            // key. With 3 recent languages, position 6 gives item index 1.
            index = (position - getHeaderCount()) - 1;
            languageCode = imageSelection.getItems().get(index).getLanguageCode();
            myHolder.nameText.setText(imageSelection.getItems().get(index).getName());
            myHolder.flagImage.setImageDrawable(imageSelection.getItems().get(index).getIcon());
        } else {
            index = position - 1;
            languageCode = getCurrentLanguages().get(index).getIdentifier();
            myHolder.nameText.setText(getCurrentLanguages().get(index).getDisplayName());
            myHolder.flagImage.setImageDrawable(getCurrentLanguages().get(index).getFlag());
        }

        // Hide the controls for all languages in case the user is
        // just browsing the list
        myHolder.focusedGroup.setVisibility(View.GONE);

        // Image rows never show the expanded controls; selection is shown only by the selected
        // state and bold text.
        if (getSelectedLanguageCode().equals(languageCode)) {

            Log.d("LangSelectorAdapter", "Inflating position " + position);
            // No-op handler here
            myHolder.rowView.setOnClickListener(null);
            myHolder.rowView.setSelected(true);
            myHolder.nameText.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            final String selectedLanguageCode = languageCode;

            myHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captured before selectedPosition and the stored image language change below,
                    // so both still point at the row selected until now. The mapping is the same
                    // as in the other list: 3 recent items and index 2 give row 7.
                    final int previousSelectedPosition = selectedPosition + getHeaderCount() + 1;
                    final int previousIndex = indexOfLanguage(getSelectedLanguageCode());

                    // If this is the case, it was in the list of all languages
                    // rather than in the user saved list
                    // and we need to update both the position for highlighting
                    // *and* the corresponding element in the saved list
                    if (position > getHeaderCount()) {
                        // For a full list row, index = position minus header count minus 1. A
                        // recent row is instead looked up by code in the image item list.
                        selectedPosition = (position - getHeaderCount()) - 1;
                    } else {
                        selectLanguage(selectedLanguageCode);
                    }

                    if (isPrimaryMode()) {
                        // Both the list's own index and the stored key are updated, because
                        // setPrimaryMode restores from the index and getSelectedLanguageCode reads
                        // the key.
                        primaryList.setSelectedIndex(selectedPosition);
                        SayHiPreferences.setImageInputLanguageKey(selectedLanguageCode);
                    } else {
                        secondaryList.setSelectedIndex(selectedPosition);
                        SayHiPreferences.setImageOutputLanguageKey(selectedLanguageCode);
                    }

                    if (position > getHeaderCount()) {
                        // Refresh the copy in the recent section, if the language is there.
                        int indexOfLanguage = indexOfLanguage(selectedLanguageCode);

                        if (indexOfLanguage >= 0) {
                            notifyItemChanged(indexOfLanguage);
                        }
                    } else {
                        // Highlight the language's row in the full list; selectedPosition here
                        // came from selectLanguage.
                        notifyItemChanged(selectedPosition + getHeaderCount() + 1);
                    }

                    // Refresh the content of the previously selected language
                    notifyItemChanged(previousSelectedPosition);
                    notifyItemChanged(position);

                    // Refresh the content of the corresponding element in the non-filtered
                    // list if it is present in the separate, maintained list of non-filtered
                    // recent languages to behave properly
                    if (previousIndex >=0 ) {
                        notifyItemChanged(previousIndex);
                    }
                }
            });

            myHolder.nameText.setTypeface(Typeface.DEFAULT);
            myHolder.rowView.setSelected(false);
        }
    }
}
