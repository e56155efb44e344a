/*
 * Creates and fills DAAST model elements from an XmlPullParser. One shared instance keeps a map
 * from tag name to Element subclass. The name-only parse looks the class up in that map, and both
 * parse overloads build a fresh instance through its public no-argument constructor and hand it
 * the parser. A class must be registered with registerElement before a name-only parse can find
 * it, and an unknown name yields null rather than an error.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/* package */ class ElementParser {

    /**
     * Volatile so the double-checked locking in instance() hands other threads a fully constructed
     * parser.
     */
    private static volatile ElementParser sInstance;

    private HashMap<String, Class<? extends Element>> mElements;

    private ElementParser() {
        mElements = new HashMap<>(20);
    }

    /**
     * The first null check skips the lock once the parser exists; the second, inside the lock,
     * stops two racing callers from both creating one.
     */
    public static ElementParser instance() {
        if (sInstance == null) {
            synchronized (ElementParser.class) {
                if (sInstance == null) {
                    sInstance = new ElementParser();
                }
            }
        }
        return sInstance;
    }

    @SuppressWarnings("unchecked")
    private <T extends Element> T newInstance(String name, Class<T> clazz) {
        try {
            // Needs a public no-argument constructor; every reflective failure, including an
            // exception thrown by that constructor, is rethrown as a DaastException naming the
            // element.
            return clazz.getConstructor().newInstance();
        } catch (final InstantiationException e) {
            throw new DaastException("Error parsing element \"" + name + "\"", e);
        } catch (final NoSuchMethodException e) {
            throw new DaastException("Error parsing element \"" + name + "\"", e);
        } catch (InvocationTargetException e) {
            throw new DaastException("Error parsing element \"" + name + "\"", e);
        } catch (IllegalAccessException e) {
            throw new DaastException("Error parsing element \"" + name + "\"", e);
        }
    }

    public boolean isRegistered(String elementName) {
        return mElements.containsKey(elementName);
    }

    @SuppressWarnings("unchecked")
    public <T extends Element> T parse(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        // An unregistered name returns null so callers can skip unknown tags.
        final Class<T> clazz = (Class<T>) mElements.get(name);
        if (clazz != null) {
            return parse(name, parser, clazz);
        }
        return null;
    }

    /**
     * Bypasses the registry, so this works for classes that were never registered; name is used
     * only in error messages.
     */
    public <T extends Element> T parse(String name, XmlPullParser parser, Class<T> clazz) throws IOException, XmlPullParserException {
        final T instance = newInstance(name, clazz);
        instance.parse(parser);
        return instance;
    }

    public void registerElement(String name, Class<? extends Element> clazz) {
        // Registering the same name again replaces the earlier class.
        mElements.put(name, clazz);
    }
}
