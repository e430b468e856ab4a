/*
 * Identifies a tone that can be played, with flags that mark a tone the user added and a tone of
 * the app. It is nested in Alarm and Setting, and it can also be saved alone through toJson. The
 * Uri serializer and deserializer are registered as a pair, so the string written for uri reads
 * back as a Uri.
 */
package lorvavel.entities;

import lorvavel.util.UriDeserializer;
import lorvavel.util.UriSerializer;

import android.net.Uri;

import com.google.gson.GsonBuilder;

public class RingotoneData {
    /**
     * Null in a new instance until set.
     */
    private Uri uri;
    private String title;
    private boolean addedFromUser;
    private boolean appTone;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAddedFromUser() {
        return addedFromUser;
    }

    public void setAddedFromUser(boolean addedFromUser) {
        this.addedFromUser = addedFromUser;
    }

    public boolean isAppTone() {
        return appTone;
    }

    public void setAppTone(boolean appTone) {
        this.appTone = appTone;
    }

    /**
     * The runtime class of a Uri is a private subclass, so the adapters are registered for the
     * whole hierarchy.
     */
    public String toJson() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Uri.class, new UriSerializer())
                .create()
                .toJson(this);
    }

    /**
     * Returns a new instance and leaves this object unchanged.
     */
    public RingotoneData fromJson(String json) {
        // Gson builds the result through the implicit no-argument constructor, so flags missing
        // from json read back as false.
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Uri.class, new UriDeserializer())
                .create()
                .fromJson(json, RingotoneData.class);
    }
}
