/*
 * One promotion as PromoTask reads it from the server: its locale, title, copy and the https link
 * that the open button starts.
 */
package androidx.emoji2.text;

public final class Promotion {
    public final String locale;
    public final String title;
    public final String copy;
    // The link the promotion opens.
    public final String url;

    public Promotion(String locale, String title, String copy, String url) {
        this.locale = locale;
        this.title = title;
        this.copy = copy;
        this.url = url;
    }
}
