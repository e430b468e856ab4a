/*
 * Plain holder for a tone the user added: its file path, its title and its Uri kept as a string. A
 * new instance has all three null.
 */
package lorvavel.entities;

/**
 * A row of the CustomRingtone table: a tone the user added, keyed by its title.
 */
public class CustomRingTone {
    private String path;
    private String title;
    private String uri;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
