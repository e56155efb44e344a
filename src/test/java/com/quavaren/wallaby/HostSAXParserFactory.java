package com.quavaren.wallaby;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The device's SAX parser, as SAXParserFactory.newInstance() gives it to the app (named in
 * META-INF/services of the tests): Android's Expat reader reports namespaces (localName and
 * qName) unless told otherwise, where the JDK's default parser gives an empty localName. Parses
 * with the JDK's parser.
 */
public class HostSAXParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance, not newInstance: newInstance would find this class through
     * META-INF/services and build itself again.
     */
    private final SAXParserFactory _factory = SAXParserFactory.newDefaultInstance();

    public HostSAXParserFactory() {
        // Namespaces are on from the start, as with Expat. A caller's setNamespaceAware(false)
        // still turns them off.
        _factory.setNamespaceAware(true);
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        _factory.setNamespaceAware(awareness);
    }

    @Override
    public boolean isNamespaceAware() {
        return _factory.isNamespaceAware();
    }

    /**
     * Only namespace awareness and features are passed on. The parser is built from those
     * settings.
     */
    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return _factory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        _factory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return _factory.getFeature(name);
    }
}
