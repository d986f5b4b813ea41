/*
 * Abstract base that stores one TalkMode for subclasses; the mode is null until setTalkMode is
 * called.
 */
package app.network;

public abstract class ModeHolder {
    public enum TalkMode {
        tapToTalk,
        conversation,
        sharing
    }

    private TalkMode talkMode;

    public TalkMode getTalkMode() {
        return talkMode;
    }

    public void setTalkMode(TalkMode mode) {
        talkMode = mode;
    }
}
