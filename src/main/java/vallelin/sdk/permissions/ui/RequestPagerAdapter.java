package vallelin.sdk.permissions.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Request pager adapter.
 */
class RequestPagerAdapter extends PagerAdapter {

    /**
     * Holders come from the factory, so each adapter chooses its own page layout.
     */
    private final AdapterFactory mAdapterFactory;
    private final List<Permission> mPermissionList;
    private LayoutInflater mInflater;

    public RequestPagerAdapter(final AdapterFactory factory) {
        super();

        mPermissionList = new ArrayList<>();
        mAdapterFactory = factory;
    }

    /**
     * Add permissions to the pager.
     * @param perms The permissions to add.
     */
    public void addPermissions(final Collection<Permission> perms) {
        if (perms != null) {
            // Appends without removing duplicates; the same permission can show on two pages.
            mPermissionList.addAll(perms);
            notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The object is the page view returned by instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPermissionList.size();
    }

    @Override
    public int getItemPosition(final Object object) {
        final View v = (View) object;
        final ViewHolder holder = (ViewHolder) v.getTag();
        // Returns -1 (not POSITION_NONE, which is -2) when the bound item is gone, so removed
        // pages are not dropped on refresh.
        return mPermissionList.indexOf(holder.boundItem());
    }

    /**
     * Get the permission at the specified page.
     *
     * @param page The page.
     * @return The permission at the page, null if no permission exists.
     */
    public Permission getPermission(final int page) {
        // A negative page throws instead of returning null.
        return page < mPermissionList.size() ? mPermissionList.get(page) : null;
    }

    /**
     * Get the permission list.
     *
     * @return The permission list, can not be edited.
     */
    public List<Permission> getPermissionList() {
        return Collections.unmodifiableList(mPermissionList);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        if (mInflater == null) {
            mInflater = LayoutInflater.from(container.getContext());
        }

        final ViewHolder holder = mAdapterFactory.createHolder(mInflater, container);
        // The holder is stored as the view tag so getItemPosition and setPrimaryItem can find it.
        holder.bind(mPermissionList.get(position));

        final View target = holder.itemView();
        target.setTag(holder);

        container.addView(target);
        return target;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        // The state must be the PagerState produced by saveState; any other Parcelable causes a
        // ClassCastException.
        final PagerState ps = (PagerState) state;
        mPermissionList.clear();
        mPermissionList.addAll(ps.getPermissions());
        notifyDataSetChanged();
    }

    @Override
    public Parcelable saveState() {
        // The state shares the live list; it is only copied when written to a parcel.
        return new PagerState(this);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        if (object != null) {
            final View target = (View) object;
            final ViewHolder holder = (ViewHolder) target.getTag();
            // Rebinds the primary page every time, so the view picks up the current item at that
            // position.
            holder.bind(mPermissionList.get(position));
        }
    }

    /**
     *  factory that creates {@link vallelin.sdk.permissions.ui.RequestPagerAdapter.ViewHolder}s.
     */
    public interface AdapterFactory {

        /**
         * Create a view holder for the adapter.
         *
         * @param inflater The inflater for the pager, non-null.
         * @param parent The parent for the holder view, non-null.
         * @return A new {@link vallelin.sdk.permissions.ui.RequestPagerAdapter.ViewHolder} that has not been bound.
         */
        ViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent);
    }

    /**
     * Pager state.
     */
    static class PagerState implements Parcelable {

        public static final Creator<PagerState> CREATOR = new Creator<PagerState>() {

            @Override
            public final PagerState createFromParcel(final Parcel source) {
                return new PagerState(source);
            }

            @Override
            public final PagerState[] newArray(final int size) {
                return new PagerState[size];
            }
        };

        private final List<Permission> mPerms;

        /**
         * Create a new pager state from a parcel.
         *
         * @param source The parcel, non-null.
         */
        PagerState(final Parcel source) {
            super();
            mPerms = new ArrayList<>();
            source.readTypedList(mPerms, Permission.CREATOR);
        }

        /**
         * Constructor.
         *
         * @param adapter The permissions adapter.
         */
        public PagerState(final RequestPagerAdapter adapter) {
            super();
            // No copy is made; the saved state follows later edits to the adapter until it is
            // parcelled.
            mPerms = adapter.mPermissionList;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Get the permissions list
         *
         * @return The permissions list.
         */
        public List<Permission> getPermissions() {
            return mPerms;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeTypedList(mPerms);
        }
    }

    /**
     * View holder for a permissions object.  A view holder will be used to inflate
     * the view for a view model.
     */
    public static abstract class ViewHolder {

        private final View mView;
        private Permission mBoundItem;

        /**
         * Create a new view holder from an inflater and a parent.  The holder should inflate the
         * view from the arguments.
         *
         * @param inflater
         *          The inflater to use to inflate the view for the holder.
         * @param parent
         *          The parent for the view, may be null.
         * @param id
         *          The identifier for the resource to inflate.
         */
        public ViewHolder(final LayoutInflater inflater, final ViewGroup parent, final int id) {
            this(inflater.inflate(id, parent, false));
        }

        /**
         * Constructor.
         *
         * @param view The view for the holder.
         */
        public ViewHolder(final View view) {
            super();

            mView = view;
        }

        /**
         * Bind the permission view to the holder.
         *
         * @param perm The permission.  This should set the view attributes for the holder.
         */
        final void bind(final Permission perm) {
            // The item is recorded before onBind so boundItem() is already current inside onBind.
            mBoundItem = perm;
            onBind(perm);
        }

        /**
         * Get the currently bound item.
         *
         * @return Get the currently bound permission item.
         */
        public final Permission boundItem() {
            return mBoundItem;
        }

        /**
         * Bind an item to the view holder.
         *
         * @param perm
         *          The permission view model.
         */
        public abstract void onBind(final Permission perm);

        /**
         * Get the view for the view holder.  This view should never change.
         *
         * @return The view for the holder.
         */
        public final View itemView() {
            return mView;
        }
    }
}
