/*
 * Models one translated message: input and translated text, both language codes, optional input
 * and output audio, voice settings, a bit-set state and a transaction refId. It crosses process
 * boundaries as a Parcelable that carries only the texts, codes, refId, state and type. It is
 * stored through toJson and fromJson, which also carry the audio as Base64 and the voice settings.
 * Equality and hashing rest on the refId. A new message holds the shared placeholder refId and
 * compares by identity until setTransactionRefId gives it a real one. Only setMessageState and
 * construction stamp the update time that isStale measures from.
 */
package com.renlevik.android.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

import app.conversation.chat.MessageAdapter;
import app.language.LanguageManager;
import app.logging.CrashLogger;
import com.renlevik.android.utils.LanguageCatalogEntry;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationMessage implements Parcelable {
    /**
     * fromJson falls back to this time when the JSON has no stored timestamp. The static block at
     * the end of the class sets it by parsing a fixed date string, and it stays 0 if parsing
     * fails.
     */
    private static final long defaultTimestamp;
    /**
     * Shared by every thread and instance. getAndIncrement gives each no-arg construction its own
     * number starting at 1, and the count wraps to negative after Integer.MAX_VALUE.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger(1);

    public TranslationMessage() {
        sequenceNumber = sequenceCounter.getAndIncrement();
        messageState = StateFlags.NEW_STATE;
        messageType = MessageType.NONE;
        // Every new message shares this id until setTransactionRefId; equals and hashCode treat
        // such a message by identity.
        transactionRefId = createPlaceholderRefId();
        // Construction counts as a state update, so a new message with no text becomes stale two
        // minutes later.
        messageStatusUpdatedTimeStamp = System.currentTimeMillis();
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them, so changing one order
     * breaks the other. Audio, voice settings, starred, archived, sequence number and timestamp
     * are not carried. They come back as defaults: no audio, female voices at speed 1.0, false
     * flags, and 0 for both the number and the timestamp.
     */
    protected TranslationMessage(Parcel parcel) {
        inputLanguageCode = parcel.readString();
        translateLanguageCode = parcel.readString();
        inputText = parcel.readString();
        translatedText = parcel.readString();
        transactionRefId = parcel.readString();
        messageState = parcel.readInt();
        // valueOf throws IllegalArgumentException if the parcel holds a name that is not a
        // MessageType constant.
        messageType = MessageType.valueOf(parcel.readString());
    }

    /**
     * Android's Parcelable machinery uses this to rebuild messages and arrays of messages from a
     * Parcel.
     */
    public static final Creator<TranslationMessage> CREATOR = new Creator<TranslationMessage>() {
        @Override
        public TranslationMessage createFromParcel(final Parcel in) {
            return new TranslationMessage(in);
        }

        @Override
        public TranslationMessage[] newArray(final int size) {
            return new TranslationMessage[size];
        }
    };

    // the message state is a bit set; the masks 0x92 and 0x124 select two groups of state bits
    public abstract static class StateFlags {
        protected static final int NEW_STATE = 1;

        protected static boolean isDoneState(final int checkMessage) {
            // 147 is 0x93, which is NEW_STATE plus all three 0x92 bits. That is exactly what
            // addFlags produces from a new message's state of 1.
            return checkMessage == 147;
        }

        protected static boolean isNewState(final int checkMessage) {
            return checkMessage == NEW_STATE;
        }

        protected static int retainFlags(final int currentState) {
            // Drops NEW_STATE and every 0x124 bit and keeps only the 0x92 bits. For example, 0x1B7
            // becomes 0x92.
            return currentState & 0x92;
        }

        protected static boolean hasBaseFlags(final int currentState) {
            return (currentState & 0x92) != 0;
        }

        protected static boolean hasExtendedFlags(final int currentState) {
            return (currentState & 0x124) != 0;
        }

        protected static int addFlags(final int currentState) {
            // Sets all three 0x92 bits and leaves the other bits as they are, so 1 becomes 147.
            return currentState | 0x92;
        }
    }

    public enum MessageType {
        PRIMARY,
        SECONDARY,
        UNKNOWN,
        NONE
    }

    private String inputText;
    private String translatedText;
    private String inputLanguageCode;
    private String translateLanguageCode;
    /**
     * The audio buffers and voice settings are not written to the parcel; only toJson stores them.
     */
    private transient byte[] outputAudio;
    private transient byte[] inputAudio;
    private MessageType messageType;

    private transient double inputVoiceSpeed = 1.0;
    private transient boolean lastInputFemaleVoice = true;
    private transient double outputVoiceSpeed = 1.0;
    private transient boolean outputFemaleVoice = true;

    private String transactionRefId;
    /**
     * Set only by the no-arg constructor and never serialized. A message restored by fromJson gets
     * a fresh number, and one from a parcel gets 0.
     */
    private int sequenceNumber;

    /**
     * Read through StateFlags. It is 1 for a new message; isPending tests the 0x92 bits and
     * hasFailed tests the 0x124 bits.
     */
    private int messageState;

    private long messageStatusUpdatedTimeStamp;

    /**
     * Kept in memory only. It is absent from the parcel and from JSON, so restored messages have
     * no callback until setCallback is called.
     */
    private transient MessageAdapter callback;

    /**
     * Neither flag is written to the parcel or to JSON, so both read false after either round
     * trip.
     */
    private boolean archived;
    private boolean starred;

    public JSONObject toJson() {
        final JSONObject obj = new JSONObject();
        try {
            // A null or empty text, code or refId is left out instead of being written as an empty
            // value. The placeholder refId is not empty, so fromJson restores it.
            if (!TextUtils.isEmpty(inputText)) {
                obj.put("inputText", inputText);
            }
            if (!TextUtils.isEmpty(inputLanguageCode)) {
                obj.put("inputLanguageCode", inputLanguageCode);
            }
            if (!TextUtils.isEmpty(translatedText)) {
                obj.put("translatedText", translatedText);
            }
            if (!TextUtils.isEmpty(translateLanguageCode)) {
                obj.put("translateLanguageCode", translateLanguageCode);
            }
            if (!TextUtils.isEmpty(transactionRefId)) {
                obj.put("transactionRefId", transactionRefId);
            }
            if (outputAudio != null) {
                // The audio bytes are stored as Base64 text so they fit in a JSON string; fromJson
                // decodes them with the same flags.
                final String outputAudioText = Base64.encodeToString(outputAudio, Base64.DEFAULT);
                if (!TextUtils.isEmpty(outputAudioText)) {
                    obj.put("outputAudio", outputAudioText);
                }
            }
            if (inputAudio != null) {
                final String inputAudioText = Base64.encodeToString(inputAudio, Base64.DEFAULT);
                if (!TextUtils.isEmpty(inputAudioText)) {
                    obj.put("inputAudio", inputAudioText);
                }
            }
            // Voice settings are written on every call, defaults included. JSONObject.put throws
            // JSONException for a NaN or infinite speed, and the handler below then returns null.
            obj.put("lastInputFemaleVoice", lastInputFemaleVoice);
            obj.put("lastInputVoiceSpeed", inputVoiceSpeed);
            obj.put("lastOutputFemaleVoice", outputFemaleVoice);
            obj.put("lastOutputVoiceSpeed", outputVoiceSpeed);

            // Type and state are always written, because fromJson requires both keys.
            obj.put("messageType", messageType.toString());
            obj.put("messageState", messageState);
            obj.put("messageStatusUpdatedTimeStamp", messageStatusUpdatedTimeStamp);
        } catch (JSONException jex) {
            CrashLogger.log(
                    Log.ERROR,
                    "TranslationMessage",
                    "JSONException thrown while marshalling TranslationMessage for : " + transactionRefId);
            // Callers get null instead of a partial object, so they must check the result.
            return null;
        }

        return obj;

    }

    public static TranslationMessage fromJson(final JSONObject jsonObject) {
        // Starts from a no-arg message, so absent optional keys keep its defaults: the placeholder
        // refId, female voices at 1.0, and a new sequence number.
        final TranslationMessage tm = new TranslationMessage();
        try {
            if (jsonObject.has("inputText")) {
                tm.inputText = jsonObject.optString("inputText");
            }
            if (jsonObject.has("inputLanguageCode")) {
                tm.inputLanguageCode = jsonObject.getString("inputLanguageCode");
            }
            if (jsonObject.has("translatedText")) {
                tm.translatedText = jsonObject.getString("translatedText");
            }
            if (jsonObject.has("translateLanguageCode")) {
                tm.translateLanguageCode = jsonObject.getString("translateLanguageCode");
            }
            if (jsonObject.has("transactionRefId")) {
                tm.transactionRefId = jsonObject.getString("transactionRefId");
            }
            if (jsonObject.has("messageStatusUpdatedTimeStamp")) {
                tm.messageStatusUpdatedTimeStamp = jsonObject.getLong("messageStatusUpdatedTimeStamp");
            } else {
                // Without a stored time, the message dates from the fixed default. A restored
                // message with no text is therefore already stale.
                tm.messageStatusUpdatedTimeStamp = defaultTimestamp;
            }
            if (jsonObject.has("outputAudio")) {
                final String outputAudioText = jsonObject.getString("outputAudio");
                // Android's Base64.decode throws IllegalArgumentException on malformed input, and
                // the JSONException handler does not catch it.
                tm.outputAudio = Base64.decode(outputAudioText, Base64.DEFAULT);
            }
            if (jsonObject.has("inputAudio")) {
                final String inputAudioText = jsonObject.getString("inputAudio");
                tm.inputAudio = Base64.decode(inputAudioText, Base64.DEFAULT);
            }
            if (jsonObject.has("lastInputFemaleVoice")) {
                tm.lastInputFemaleVoice = jsonObject.getBoolean("lastInputFemaleVoice");
            }

            if (jsonObject.has("lastOutputFemaleVoice")) {
                tm.outputFemaleVoice = jsonObject.getBoolean("lastOutputFemaleVoice");
            }

            if (jsonObject.has("lastInputVoiceSpeed")) {
                tm.inputVoiceSpeed = jsonObject.getDouble("lastInputVoiceSpeed");
            }

            if (jsonObject.has("lastOutputVoiceSpeed")) {
                tm.outputVoiceSpeed = jsonObject.getDouble("lastOutputVoiceSpeed");
            }

            // These two keys are required. A missing key or one of the wrong type makes the method
            // return null. A type name that is not a constant throws IllegalArgumentException out
            // of the method.
            tm.messageType = MessageType.valueOf(jsonObject.getString("messageType"));
            tm.messageState = jsonObject.getInt("messageState");
        } catch (JSONException jex) {
            CrashLogger.log(
                    Log.ERROR,
                    "TranslationMessage",
                    "Necessary fields are missing from json object: " + jsonObject.toString());
            return null;
        }
        return tm;
    }

    public void setCallback(final MessageAdapter callback) {
        this.callback = callback;
    }

    /**
     * Stores a copy, so later writes to the caller's array do not reach the message. Null is only
     * logged and leaves the previous audio in place.
     */
    public void setOutputAudio(final byte[] outputAudio) {
        if (outputAudio == null) {
            Log.e("TranslationMessage", "Error setting outputAudio: passed audio is null");
        } else {
            this.outputAudio = outputAudio.clone();
        }
    }

    public void clearOutputAudio() {
        this.outputAudio = null;
    }

    /**
     * Copies the array and treats null the same way setOutputAudio does.
     */
    public void setInputAudio(final byte[] inputAudio) {
        if (inputAudio == null) {
            Log.e("TranslationMessage", "Error setting inputAudio: passed audio is null");
        } else {
            this.inputAudio = inputAudio.clone();
        }
    }

    public void setOutputFemaleVoice(final boolean outputFemaleVoice) {
        this.outputFemaleVoice = outputFemaleVoice;
    }

    /**
     * Returns the stored array itself, not a copy, so writes by the caller change the message's
     * audio.
     */
    public byte[] getInputAudio() {
        if (inputAudio == null) {
            Log.e("TranslationMessage", "Error returning inputAudio: does not exist");
            return null;
        } else {
            return inputAudio;
        }
    }

    /**
     * The entry is looked up again on each call from the current input code.
     */
    public LanguageCatalogEntry getInputLanguage() {
        return LanguageManager.findLanguage(this.getInputLanguageCode());
    }

    /**
     * Messages with equal non-null refIds are equal. If this refId is null or the shared
     * placeholder, or obj is another type, identity is used. If only obj's refId is null, the
     * result is false.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null || getTransactionRefId() == null || getTransactionRefId().equals(createPlaceholderRefId()) || !(obj instanceof TranslationMessage)) {
            return super.equals(obj);
        } else {
            // For example, two messages with refId "abc" are equal. Two new messages both holding
            // the placeholder are equal only if they are the same object.
            return this.getTransactionRefId().equals(((TranslationMessage) obj).getTransactionRefId());
        }
    }


    public String getInputLanguageCode() {
        return inputLanguageCode;
    }

    public String getInputText() {
        return inputText;
    }

    public boolean isLastInputFemaleVoice() {
        return lastInputFemaleVoice;
    }

    @Override
    public int hashCode() {
        // Matches equals: by the refId when it is set, otherwise by identity.
        if (this.getTransactionRefId() != null && !this.getTransactionRefId().equals(createPlaceholderRefId())) {
            return this.getTransactionRefId().hashCode();
        } else {
            // This branch logs a warning on every call while the refId is null or the placeholder.
            Log.w("TranslationMessage", "Getting hashCode on message with no transactionRefId");
            return super.hashCode();
        }
    }

    public double getInputVoiceSpeed() {
        return inputVoiceSpeed;
    }

    public boolean isOutputFemaleVoice() {
        return outputFemaleVoice;
    }

    public double getOutputVoiceSpeed() {
        return outputVoiceSpeed;
    }

    public void setOutputVoiceSpeed(final double outputVoiceSpeed) {
        this.outputVoiceSpeed = outputVoiceSpeed;
    }

    public long getMessageStatusUpdatedTimeStamp() {
        return messageStatusUpdatedTimeStamp;
    }

    public void setInputVoiceSpeed(final double inputVoiceSpeed) {
        this.inputVoiceSpeed = inputVoiceSpeed;
    }

    public void setLastInputFemaleVoice(final boolean lastInputFemaleVoice) {
        this.lastInputFemaleVoice = lastInputFemaleVoice;
    }

    public MessageAdapter getCallback() {
        return callback;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getMessageState() {
        return messageState;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Like getInputAudio, this hands back the stored array without copying it.
     */
    public byte[] getOutputAudio() {
        if (outputAudio == null) {
            Log.e("TranslationMessage", "Error returning outputAudio: does not exist");
            return null;
        } else {
            return outputAudio;
        }
    }

    public String getTransactionRefId() {
        return transactionRefId;
    }

    /**
     * The hash changes when the refId goes from the placeholder to a real value. Set it before the
     * message is placed in a HashSet or used as a HashMap key.
     */
    public void setTransactionRefId(final String transactionRefId) {
        this.transactionRefId = transactionRefId;
    }

    public String getTranslateLanguageCode() {
        return translateLanguageCode;
    }

    public LanguageCatalogEntry getTranslateLanguage() {
        return LanguageManager.findLanguage(this.getTranslateLanguageCode());
    }

    public void setTranslateLanguageCode(final String translateLanguageCode) {
        this.translateLanguageCode = translateLanguageCode;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    /**
     * True if any 0x124 bit is set: a step of the request failed.
     */
    public boolean hasFailed() {
        return StateFlags.hasExtendedFlags(messageState);
    }

    /**
     * True if any 0x92 bit is set: a step of the request is still pending.
     */
    public boolean isPending() {
        return StateFlags.hasBaseFlags(messageState);
    }

    public void setTranslatedText(final String translatedText) {
        this.translatedText = translatedText;
    }

    public void addStateBits() {
        // Unlike setMessageState, this leaves the update time unchanged. A new message goes from 1
        // to 147, which isDoneState matches.
        messageState = StateFlags.addFlags(messageState);
    }

    public void clearInputAudio() {
        this.inputAudio = null;
    }

    /**
     * Does not touch the timestamp. Afterwards hasFailed is false.
     */
    public void retainStateBits() {
        // For example, 147 becomes 146. That is neither new nor done, so a message with no text
        // turns stale at once.
        messageState = StateFlags.retainFlags(messageState);
    }

    public void setMessageState(final int messageState) {
        this.messageState = messageState;
        // This is the only setter that stamps the time, and isStale measures from it.
        this.messageStatusUpdatedTimeStamp = System.currentTimeMillis();
    }

    public void setMessageType(final MessageType messageType) {
        this.messageType = messageType;
    }

    public void setInputLanguageCode(final String inputLanguageCode) {
        this.inputLanguageCode = inputLanguageCode;
    }

    public void setInputText(final String inputText) {
        this.inputText = inputText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order must match the parcel constructor, which reads the same values back one by
        // one.
        dest.writeString(inputLanguageCode);
        dest.writeString(translateLanguageCode);
        dest.writeString(inputText);
        dest.writeString(translatedText);
        dest.writeString(transactionRefId);
        dest.writeInt(messageState);
        // The type is written by name so the parcel constructor can rebuild it with valueOf.
        dest.writeString(messageType.toString());
    }

    public boolean isStale() {
        // Only a message whose input and translated text are both null or empty can be stale.
        if ((getInputText() == null || getInputText().isEmpty()) &&
                (getTranslatedText() == null || getTranslatedText().isEmpty())) {
            // In the new or done state, the message turns stale after more than two minutes. For
            // example, one stamped at time T is stale at T plus 120001 ms but not at T plus 120000
            // ms. Any other state is stale at once.
            if (StateFlags.isNewState(getMessageState()) ||
                    StateFlags.isDoneState(getMessageState())) {
                return System.currentTimeMillis() - getMessageStatusUpdatedTimeStamp()
                        > DateUtils.MINUTE_IN_MILLIS * 2;
            } else {
                return true;
            }
        }
        return false;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(final boolean starred) {
        this.starred = starred;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(final boolean archived) {
        this.archived = archived;
    }

    public boolean isSameTranslation(final TranslationMessage otherMessage) {
        // If either of this message's codes is null or empty, the answer is true without looking
        // at otherMessage, even when otherMessage is null.
        if (TextUtils.isEmpty(getInputLanguageCode()) || TextUtils.isEmpty(getTranslateLanguageCode())) {
            return true;
        } else if (otherMessage == null) {
            return false;
        }
        // For the same type, the codes must match in the same direction, so en to fr matches en to
        // fr. For different types they must match crossed, so en to fr matches fr to en.
        if (this.getMessageType() == otherMessage.getMessageType()) {
            return ((this.getInputLanguageCode() != null &&
                    this.getInputLanguageCode().equals(otherMessage.getInputLanguageCode())) &&
                    (this.getTranslateLanguageCode() != null &&
                            this.getTranslateLanguageCode().equals(otherMessage.getTranslateLanguageCode())));
        } else {
            return (this.getInputLanguageCode() != null &&
                    this.getInputLanguageCode().equals(otherMessage.getTranslateLanguageCode())) &&
                    (this.getTranslateLanguageCode() != null &&
                            this.getTranslateLanguageCode().equals(otherMessage.getInputLanguageCode()));
        }
    }

    public static String createPlaceholderRefId() {
        // Returns the same literal on every call. equals and hashCode compare against it to spot a
        // refId that was never assigned.
        return "placeholder";
    }

    static {
        long timestamp = 0;
        try {
            // SimpleDateFormat parses in the device's default time zone, so the resulting
            // millisecond value differs between zones. A ParseException is logged and leaves 0.
            timestamp = new SimpleDateFormat("dd/MM/yyyy").parse("01/01/2000").getTime();
        } catch (ParseException pex) {
            Log.e("TranslationMessage", pex.getMessage());
        }
        defaultTimestamp = timestamp;

    }

}
