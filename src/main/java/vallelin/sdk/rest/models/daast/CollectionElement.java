/*
 * Generic base for an element whose children of one tag name form an ordered list of parsed
 * objects. Each matching child start tag goes to the shared ElementParser with the stored class,
 * and the result is appended; other children are ignored. The list is created lazily, so size,
 * elementAt, isEmpty and the iterator treat a missing list as empty, and the iterator refuses
 * removal, so callers cannot shrink the list through it.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CollectionElement<T extends Element> extends Element implements Iterable<T> {
    private final String mElementName;
    private final ElementParser mElementParser;
    private final Class<T> mCls;
    private List<T> mElements;

    public CollectionElement(final String name, final String elementName, final Class<T> cls) {
        this(null, name, elementName, cls);
    }

    public CollectionElement(final String nameSpace, final String name, final String elementName, final Class<T> cls) {
        this(null, nameSpace, name, elementName, cls);
    }

    public CollectionElement(final Collection<T> elements, final String nameSpace, final String name, final String elementName, final Class<T> cls) {
        super(nameSpace, name);
        if (elementName == null) {
            throw new IllegalArgumentException("Element name can not be null.");
        }
        mElementParser = ElementParser.instance();
        mCls = cls;
        mElementName = elementName;
        // A supplied collection is copied into a new ArrayList, so later changes to the caller's
        // collection do not reach this element.
        mElements = elements == null ? null : new ArrayList<>(elements);
    }


    @Override
    public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        if (mElementName.equals(name)) {
            final T element = mElementParser.parse(name, parser, mCls);
            if (mElements == null) {
                // Created on the first match only; an element with no matching children keeps a
                // null list.
                mElements = new ArrayList<>(5);
            }
            mElements.add(element);
        }
    }


    public final int size() {
        return mElements == null ? 0 : mElements.size();
    }

    public final T elementAt(final int index) {
        // An index at or beyond size() returns null rather than throwing; with no children, index
        // 0 gives null because size() is 0.
        return index < size() ? mElements.get(index) : null;
    }
    
    public final boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private final Iterator<T> internal = mElements != null ? mElements.iterator() : new ArrayList<T>().iterator();

            @Override
            public boolean hasNext() {
                return internal.hasNext();
            }

            @Override
            public T next() {
                return internal.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Can not remove elements from this collection.");
            }
        };
    }
}
