package com.quavaren.media.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one list of items and a cursor into it. Until setItems is called the list is null and the
 * position is -1, so every query reports no item.
 */
public class PlayQueue {
    private static volatile PlayQueue instance;

    private List<QueueItem> _items;
    private int _position = -1;

    private PlayQueue() {}

    /**
     * Get instance of PlayQueue. (singleton - thread-safe).
     * @return instance
     */
    public static PlayQueue getInstance() {
        // Double-checked locking; the field must stay volatile so a second thread never sees a
        // partly built instance.
        if (instance == null) {
            synchronized (PlayQueue.class) {
                if (instance == null)
                    instance = new PlayQueue();
            }
        }
        return instance;
    }

    /**
     * Set items to {@link com.quavaren.media.queue.QueueItem}s for
     * the PlayQueue to manage.
     *
     * @param position Position in list of items to be the current item.
     * @param items List of items.
     * @throws IllegalArgumentException
     */
    public void setItems(int position, List<QueueItem> items) {
        // Checked before taking the lock, so an empty list always throws here (0 >= 0), and a null
        // list throws NullPointerException rather than IllegalArgumentException.
        if (position < 0 || position >= items.size()) {
            throw new IllegalArgumentException("Invalid start position");
        }
        synchronized (this) {
            // The list is copied, so later changes to the caller's list do not affect the queue.
            _items = new ArrayList<>(items);
            _position = position;
        }
    }

    /**
     * @return Position of the queue's current item,
     * or {@code -1} if no items have been set.
     */
    public int getPosition() {
        synchronized (this) {
            return _position;
        }
    }

    /**
     * Query for next item in the queue.
     * @return true if there is a next item
     */
    public boolean hasNext() {
        synchronized (this) {
            // With 3 items the last index is 2, so next exists only while the position is 0 or 1.
            return _items != null && _position < _items.size() - 1;
        }
    }

    /**
     * Query for previous item in the queue.
     * @return true if there is a previous item.
     */
    public boolean hasPrevious() {
        synchronized (this) {
            return _items != null && _items.size() > 0 && _position > 0;
        }
    }

    /**
     * Try to move to next queue item.
     * @return true if queue moved to the next item.
     */
    public boolean moveToNext() {
        synchronized (this) {
            if (_items != null && _position < _items.size() - 1) {
                _position++;
                return true;
            }
            return false;
        }
    }

    /**
     * Try to move to the previous queue item.
     * @return true if queue moved to the previous item.
     */
    public boolean moveToPrevious() {
        synchronized (this) {
            // The size check is redundant with position > 0, because setItems never stores an
            // empty list.
            if (_items != null && _items.size() > 0 && _position > 0) {
                _position--;
                return true;
            }
            return false;
        }
    }

    /**
     * @return current queue item.
     */
    public QueueItem current() {
        synchronized (this) {
            // The bounds check returns null before setItems has run, when the position is still
            // -1.
            if (_items != null && _position >= 0 && _position < _items.size()) {
                return _items.get(_position);
            }
            return null;
        }
    }
}
