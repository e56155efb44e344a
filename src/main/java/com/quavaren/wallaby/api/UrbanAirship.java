/*
 * Reads a list of push tags from the tags setting and ties each tag's subscription to a
 * shared-preferences flag keyed by the tag key. getTags fills each Tag's subscribed state from
 * those flags, Tag.setSubscribed writes a user's change back, and applyTags reads the same flags
 * and adds or removes each tag through the Airship push manager once the SDK is ready.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.urbanairship.UAirship;
import com.urbanairship.push.TagEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UrbanAirship extends Api {
  private final List<Tag> _tags;

  public UrbanAirship(JsonObject settings) {
    super(ApiType.URBAN_AIRSHIP, settings);

    JsonArray tagsArray = getSettingsArray("tags");
    if (tagsArray != null && tagsArray.size() > 0) {
      _tags = new ArrayList<>(tagsArray.size());
      for (JsonElement element : tagsArray) {
        // Entries that are not objects, or whose key or display cannot be read as a string, throw
        // here and are skipped; entries missing either field are dropped without an exception.
        try {
          JsonObject tagObject = element.getAsJsonObject();
          if (tagObject.has("key") && tagObject.has("display")) {
            _tags.add(new Tag(tagObject.get("key").getAsString(), tagObject.get("display").getAsString()));
          }
        } catch (IllegalStateException | ClassCastException | UnsupportedOperationException ignore) {
          // Sink
        }
      }
    } else {
      _tags = Collections.emptyList();
    }
  }

  public boolean hasTags() {
    return _tags.size() > 0;
  }

  public List<Tag> getTags(SharedPreferences sharedPreferences) {
    for(Tag tag : _tags) {
      // A tag with no stored flag counts as subscribed.
      tag.setSubscribed(sharedPreferences.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + tag.getKey(), true));
    }

    return _tags;
  }

  public void applyTags(final SharedPreferences sharedPreferences) {
    if (_tags.size() == 0) {
      return;
    }

    // Copies the list before the asynchronous callback so the callback works on its own snapshot.
    final List<Tag> currentTags = new ArrayList<>(_tags);
    UAirship.shared(new UAirship.OnReadyCallback() {
      @Override
      public void onAirshipReady(UAirship airship) {
        TagEditor tagEditor = airship.getPushManager().editTags();
        for (Tag tag : currentTags) {
          if (sharedPreferences.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + tag.getKey(), true)) {
            tagEditor.addTag(tag.getKey());
          } else {
            tagEditor.removeTag(tag.getKey());
          }
        }
        // Nothing is sent until apply, so all adds and removes go out as one edit.
        tagEditor.apply();
      }
    });
  }

  public static class Tag {
    private final String _key;
    private final String _display;

    private boolean _isSubscribed;

    public Tag(String key, String display) {
      _key = key;
      _display = display;
    }

    public String getKey() {
      return _key;
    }

    public String getDisplay() {
      return _display;
    }

    public boolean isSubscribed() {
      return _isSubscribed;
    }

    /**
     * Saves the choice under the same key that getTags and applyTags read, then updates this
     * object.
     */
    public void setSubscribed(SharedPreferences sharedPreferences, boolean subscribed) {
      sharedPreferences.edit().putBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + _key, subscribed).apply();
      _isSubscribed = subscribed;
    }

    void setSubscribed(boolean subscribed) {
      _isSubscribed = subscribed;
    }
  }
}
