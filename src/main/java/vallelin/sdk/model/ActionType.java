/*
 * Models a voice action as a name, a keyword and a spoken phrase, plus an optional list of
 * homophones, and predefines shared instances for the built-in actions. matchStringToActionType
 * resolves a name, ignoring case, to one of those shared instances. The copy constructor gives a
 * separate instance, which updateWithPhraseData can then change without affecting the shared
 * constants. Instances cross component boundaries as Parcelables, writing and reading the four
 * fields in the same order, while equality and hashing use only name, keyword and phrase.
 */
package vallelin.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import vallelin.sdk.rest.models.PhraseData;
import vallelin.sdk.util.Utils;

public class ActionType implements Parcelable {
    public static final String ACTION_TYPE_INTERCEPT_NAME = "INTERCEPT";
    public static final String ACTION_TYPE_FAIL_NAME = "FAIL";
    /**
     * FAIL, INTERCEPT and PROMPT carry only a name; their keyword and phrase stay null unless a
     * setter fills them.
     */
    public static final ActionType FAIL = new ActionType(ACTION_TYPE_FAIL_NAME, null, null);
    public static final ActionType INTERCEPT = new ActionType(ACTION_TYPE_INTERCEPT_NAME, null, null);

    public static final String ACTION_TYPE_PROMPT_NAME = "PROMPT";
    public static final ActionType PROMPT = new ActionType(ACTION_TYPE_PROMPT_NAME, null, null);

    public static final String ACTION_TYPE_BUY_NAME = "BUY";
    public static final String ACTION_TYPE_BUY_KEYWORD = "buy";
    public static final String ACTION_TYPE_BUY_PHRASE = "buy it";
    public static final ActionType BUY = new ActionType(ACTION_TYPE_BUY_NAME, ACTION_TYPE_BUY_KEYWORD, ACTION_TYPE_BUY_PHRASE);

    public static final String ACTION_TYPE_CALL_NAME = "CALL";
    public static final String ACTION_TYPE_CALL_KEYWORD = "call";
    public static final String ACTION_TYPE_CALL_PHRASE = "call now";
    public static final ActionType CALL = new ActionType(ACTION_TYPE_CALL_NAME, ACTION_TYPE_CALL_KEYWORD, ACTION_TYPE_CALL_PHRASE);

    public static final String ACTION_TYPE_EMAIL_NAME = "EMAIL";
    public static final String ACTION_TYPE_EMAIL_KEYWORD = "email";
    public static final String ACTION_TYPE_EMAIL_PHRASE = "send email";
    public static final ActionType EMAIL = new ActionType(ACTION_TYPE_EMAIL_NAME, ACTION_TYPE_EMAIL_KEYWORD, ACTION_TYPE_EMAIL_PHRASE);

    public static final String ACTION_TYPE_GOTO_NAME = "GOTO";
    public static final String ACTION_TYPE_GOTO_KEYWORD = "go";
    public static final String ACTION_TYPE_GOTO_PHRASE = "go to";
    public static final ActionType GOTO = new ActionType(ACTION_TYPE_GOTO_NAME, ACTION_TYPE_GOTO_KEYWORD, ACTION_TYPE_GOTO_PHRASE);

    public static final String ACTION_TYPE_DOWNLOAD_NAME = "DOWNLOAD";
    public static final String ACTION_TYPE_DOWNLOAD_KEYWORD = "download";
    public static final String ACTION_TYPE_DOWNLOAD_PHRASE = "download app";
    public static final ActionType DOWNLOAD = new ActionType(ACTION_TYPE_DOWNLOAD_NAME, ACTION_TYPE_DOWNLOAD_KEYWORD, ACTION_TYPE_DOWNLOAD_PHRASE);

    public static final String ACTION_TYPE_EXPANSION_NAME = "MORE";
    public static final String ACTION_TYPE_EXPANSION_KEYWORD = "more";
    public static final String ACTION_TYPE_EXPANSION_PHRASE = "tell me more";
    public static final ActionType EXPANSION = new ActionType(ACTION_TYPE_EXPANSION_NAME, ACTION_TYPE_EXPANSION_KEYWORD, ACTION_TYPE_EXPANSION_PHRASE);

    public static final String ACTION_TYPE_CUSTOM_NAME = "CUSTOM";
    /**
     * Despite its name, this value becomes CUSTOM's keyword in the constructor call below.
     */
    public static final String ACTION_TYPE_CUSTOM_PHRASE_NAME = "keyword";
    public static final String ACTION_TYPE_CUSTOM_PHRASE = "custom phrase";
    public static final ActionType CUSTOM = new ActionType(ACTION_TYPE_CUSTOM_NAME, ACTION_TYPE_CUSTOM_PHRASE_NAME, ACTION_TYPE_CUSTOM_PHRASE);

    /**
     * Must stay below the constants it lists: static fields initialize top to bottom, so an entry
     * declared later would still be null here and getName() would throw during matching.
     */
    private static final ActionType[] BUILTIN_ACTIONS = {
            BUY,
            CALL,
            EMAIL,
            GOTO,
            DOWNLOAD,
            EXPANSION,
            PROMPT,
            CUSTOM,
            FAIL,
            INTERCEPT
    };

    private String name;
    private String keyword;
    private String phrase;
    /**
     * Left null by the three-argument constructor, so null on every built-in constant; equals and
     * hashCode ignore it.
     */
    private List<String> homophones;

    /**
     * Copies the three strings and the list reference, so the copy and the source share one
     * homophone list object.
     */
    public ActionType(ActionType other) {
        setName(other.getName());
        setKeyword(other.getKeyword());
        setPhrase(other.getPhrase());
        setHomophones(other.getHomophones());
    }

    public ActionType(String actionTypeName, String actionTypeKeyword, String actionTypePhrase) {
        setName(actionTypeName);
        setKeyword(actionTypeKeyword);
        setPhrase(actionTypePhrase);
    }

    /**
     * Reads in the exact order writeToParcel writes; changing one order without the other shifts
     * every later field.
     */
    ActionType(Parcel in) {
        setName(in.readString());
        setKeyword(in.readString());
        setPhrase(in.readString());
        // A null list written by writeStringList comes back as null, not as an empty list.
        homophones = in.createStringArrayList();
    }

    /**
     * Returns the shared constant itself, not a copy. Only the name field is compared: "more"
     * yields EXPANSION, while "expansion" yields null. A null or unknown argument also yields
     * null, because equalsIgnoreCase(null) is false.
     */
    public static ActionType matchStringToActionType(String actionTypeString) {

        ActionType matchingActionType = null;

        for (ActionType actionType : BUILTIN_ACTIONS) {
            if (actionType.getName().equalsIgnoreCase(actionTypeString)) {
                matchingActionType = actionType;
                break;
            }
        }

        return matchingActionType;
    }

    public void setName(String actionTypeName) {
        this.name = actionTypeName;
    }

    public void setKeyword(String actionTypeKeyword) {
        this.keyword = actionTypeKeyword;
    }

    public void setPhrase(String actionTypePhrase) {
        this.phrase = actionTypePhrase;
    }

    public void setHomophones(List<String> homophones) {
        this.homophones = homophones;
    }

    public String getName() {
        return name;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getPhrase() {
        return phrase;
    }

    public List<String> getHomophones() {
        return homophones;
    }

    /**
     * Homophones are omitted; a null keyword or phrase prints as the text null, as it does for
     * FAIL.
     */
    public String description() {
        return "ActionType: \n" +
                "name = " + getName() +
                "\nkeyword = " + getKeyword() +
                "\nphrase = " + getPhrase();
    }

    @Override
    public String toString() {
        return description();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(keyword);
        dest.writeString(phrase);
        dest.writeStringList(homophones);
    }

    public static final Creator<ActionType> CREATOR = new Creator<ActionType>() {
        @Override
        public ActionType createFromParcel(Parcel source) {
            return new ActionType(source);
        }

        @Override
        public ActionType[] newArray(int size) {
            return new ActionType[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ActionType)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        ActionType other = (ActionType) o;
        // Homophones are not compared, so two instances that differ only in homophones are equal.
        return Utils.isEqual((Object) name, (Object) other.getName()) &&
                Utils.isEqual((Object) keyword, (Object) other.getKeyword()) &&
                Utils.isEqual((Object) phrase, (Object) other.getPhrase());
    }

    @Override
    public int hashCode() {
        // Uses the 17/31 scheme over name, phrase, then keyword, with null counting as 0. The
        // order differs from equals but the fields are the same, so equal objects hash equally.
        // With all three null the result is 17*31*31*31 = 506447.
        int hash = 17;
        hash = hash * 31 + (name != null ? name.hashCode() : 0);
        hash = hash * 31 + (phrase != null ? phrase.hashCode() : 0);
        hash = hash * 31 + (keyword != null ? keyword.hashCode() : 0);
        return hash;
    }

    /**
     * The argument must be non-null. A value from it replaces the current keyword or phrase only
     * when it is non-empty, so null or empty values keep the current one, and name and homophones
     * never change. The parameter shadows the phrase field, hence this.phrase. Applied to a shared
     * constant such as BUY, the change is seen by every holder of that constant.
     */
    public void updateWithPhraseData(PhraseData phrase) {
        if (!TextUtils.isEmpty(phrase.keyword())) {
            keyword = phrase.keyword();
        }
        if (!TextUtils.isEmpty(phrase.phrase())) {
            this.phrase = phrase.phrase();
        }
    }
}
