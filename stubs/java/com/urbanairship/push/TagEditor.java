// Stand-in for Urban Airship's com.urbanairship.push.TagEditor (the Urban Airship Android SDK is
// not served). Only what the app calls: addTag, removeTag and apply, which hands the collected
// changes to the PushManager in one go.
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class TagEditor {
    private final PushManager _pushManager;
    private final Set<String> _add = new HashSet<>();
    private final Set<String> _remove = new HashSet<>();

    TagEditor(PushManager pushManager) {
        _pushManager = pushManager;
    }

    public TagEditor addTag(String tag) {
        _remove.remove(tag);
        _add.add(tag);
        return this;
    }

    public TagEditor removeTag(String tag) {
        _add.remove(tag);
        _remove.add(tag);
        return this;
    }

    public void apply() {
        _pushManager.applyTags(_add, _remove);
    }
}
