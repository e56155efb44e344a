/*
 * Collects extension wrappers, each of which resolves its child tag through the shared
 * ElementParser registry and keeps the result in mElement. parseElement builds a wrapper of the
 * configured class for each child tag and keeps it only if its inner element was recognised.
 * Lookups and iteration then go through the wrappers to reach the inner elements. Subclasses pass
 * their own wrapper class to read extra attributes from the extension tag.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.util.Utils;

public abstract class Extensions extends Element implements Iterable<Element> {

    /**
     * Each child tag overwrites mElement, so only the last one parsed is kept, and an unregistered
     * child sets it back to null.
     */
    public static class Extension extends Element {

        private final ElementParser mElementParser;

        Element mElement;

        public Extension() {
            this("Extension");
        }

        public Extension(final String name) {
            super(name);
            mElementParser = ElementParser.instance();
        }

        @Override
        public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
            mElement = mElementParser.parse(name, parser);
        }
    }

    private final Class<? extends Extension> mExtensionClass;

    /**
     * A HashSet, so lookups and iteration follow set order, not document order.
     */
    private final Collection<Extension> mElements;
    private final ElementParser mElementParser;

    public Extensions(final String name) {
        this(name, Extension.class);
    }

    public Extensions(final String name, final Class<? extends Extension> extensionClass) {
        super(name);

        Utils.requireNonNull(extensionClass, "Extension name can not be null.");

        mExtensionClass = extensionClass;

        mElements = new HashSet<>(5);
        mElementParser = ElementParser.instance();
    }

    @SuppressWarnings("unchecked")
    public <T extends Element> T getElement(final String name) {
        Element element;
        final Iterator<Element> iterator = iterator();
        while (iterator.hasNext()) {
            element = iterator.next();
            if (element.name().equals(name)) {
                return (T) element;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Extension>  T getExtension(final String name) {
        Extension extension;
        final Iterator<Extension> iterator = mElements.iterator();
        while (iterator.hasNext()) {
            extension = iterator.next();
            // mElement is non-null here because parseElement is the only place wrappers are added,
            // and it requires a non-null inner element.
            if (extension.mElement.name().equals(name)) {
                return (T) extension;
            }
        }

        return null;
    }

    public boolean hasExtension(final String name) {
        return getElement(name) != null;
    }

    @Override
    public Iterator<Element> iterator() {
        return new Iterator<Element>() {

            // The set iterator is wrapped in ImmutableIterator, and remove() below just delegates
            // to that wrapper.
            private final Iterator<Extension> mExtensionIterator =
                    new ImmutableIterator<>(mElements.iterator());

            @Override
            public boolean hasNext() {
                return mExtensionIterator.hasNext();
            }

            @Override
            public Element next() {
                // Unwraps each Extension to its inner element.
                return mExtensionIterator.next().mElement;
            }

            @Override
            public void remove() {
                mExtensionIterator.remove();
            }
        };
    }

    @Override
    public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Uses the configured wrapper class directly, so the child's tag name only matters for
        // error messages.
        final Extension extension = mElementParser.parse(name, parser, mExtensionClass);
        // Drops wrappers whose inner element was absent or unregistered, which keeps the non-null
        // rule that getExtension relies on.
        if (extension != null && extension.mElement != null) {
            mElements.add(extension);
        }
    }

    public int size() {
        return mElements.size();
    }
}
