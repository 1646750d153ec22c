/*
 * One snapshot of a channel's community vote state, as CommunityApi reads it from the server.
 */
package app.ui;

/**
 * Immutable: every field is final and set only here, so a changed vote state always arrives as a
 * new instance.
 */
public final class CommunityState {
    public final String channel;
    public final String songId;
    /**
     * MainActivity marks the up button when this is "up" and the down button when it is "down".
     */
    public final String reaction;
    public final String cookie;
    public final String csrfToken;
    public final String message;
    public final String confirmation;
    /**
     * MainActivity enables voting only when this is true and no vote is already being sent.
     */
    public final boolean canVote;

    public CommunityState(String channel, String songId, String reaction, String cookie, String csrfToken,
                          String message, String confirmation, boolean canVote) {
        this.channel = channel;
        this.songId = songId;
        this.reaction = reaction;
        this.cookie = cookie;
        this.csrfToken = csrfToken;
        this.message = message;
        this.confirmation = confirmation;
        this.canVote = canVote;
    }
}
