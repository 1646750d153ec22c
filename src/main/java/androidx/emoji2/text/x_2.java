/*
 * One promotion as PromoTask reads it from the server: its locale, title, copy and the https link
 * that the open button starts (g).
 */
package androidx.emoji2.text;

public final class x_2 {
    public final String locale;
    public final String title;
    public final String copy;
    // The link the promotion opens.
    public final String g;

    public x_2(String locale, String title, String copy, String url) {
        this.locale = locale;
        this.title = title;
        this.copy = copy;
        this.g = url;
    }
}
