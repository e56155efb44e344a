package com.quavaren.wallaby;

import android.view.View;

/**
 * Item clicks of a RecyclerView adapter, in the form of AdapterView's.
 */
public interface OnRecyclerAdapterItemClickListener {
    /**
     * Called with the clicked item's view, adapter position and item id.
     */
    void onItemClick(View view, int position, long id);
}
