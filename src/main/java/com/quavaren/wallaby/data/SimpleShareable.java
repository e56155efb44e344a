/*
 * Immutable Shareable that returns exactly the values passed in; the shorter constructors fill in
 * defaults and chain down to the five-argument one.
 */
package com.quavaren.wallaby.data;

public class SimpleShareable implements Shareable {
    private final String _subject;
    private final String _shortMessage;
    private final String _fullMessage;
    private final String _link;
    private final boolean _isBrowsable;

    /**
     * The one message serves as both short and full text, with no subject and the link marked
     * browsable.
     */
    public SimpleShareable(String message, String link) {
        this(null, message, message, link);
    }

    /**
     * Same as the two-argument form, but the caller can mark the link as not browsable.
     */
    public SimpleShareable(String message, String link, boolean isBrowsable) {
        this(null, message, message, link, isBrowsable);
    }

    /**
     * isBrowsable defaults to true.
     */
    public SimpleShareable(String subject, String shortMessage, String fullMessage, String link) {
        this(subject, shortMessage, fullMessage, link, true);
    }

    public SimpleShareable(String subject, String shortMessage, String fullMessage, String link, boolean isBrowsable) {
        _subject = subject;
        _shortMessage = shortMessage;
        _fullMessage = fullMessage;
        _link = link;
        _isBrowsable = isBrowsable;
    }

    @Override
    public String getSubject() {
        return _subject;
    }

    @Override
    public String getShortMessage() {
        return _shortMessage;
    }

    @Override
    public String getFullMessage() {
        return _fullMessage;
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public boolean isBrowsable() {
        return _isBrowsable;
    }
}
