package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * Implemented by list adapters whose items have a date, so a scroller can place them by date.
 */
public interface DateAdapterInterface {
    /**
     * The date of the item at the adapter position.
     */
    Date getDateForItem(int position);
}
