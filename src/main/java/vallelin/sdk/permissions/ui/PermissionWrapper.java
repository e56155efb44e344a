package vallelin.sdk.permissions.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Wrapper around a collection of permissions.
 */
class PermissionWrapper implements Iterable<Permission> {

    private final Collection<Permission> mPermissions;
    private HashSet<String> mNameSet;

    /**
     * Constructor.
     *
     * @param perms The permissions, if set to null, an empty list will be created.
     */
    public PermissionWrapper(final Collection<Permission> perms) {
        super();
        // The given collection is kept, not copied, so changes made by the caller show through
        // this wrapper.
        mPermissions = perms == null ? new ArrayList<Permission>(0) : perms;
    }

    /**
     * Copy the permissions collection.
     *
     * @return A new list with all the same elements as this permission wrapper.
     */
    public ArrayList<Permission> copyCollection() {
        // The copy is a fresh ArrayList, so it can be passed to Bundle.putParcelableArrayList.
        return new ArrayList<>(mPermissions);
    }

    /**
     * The remaining set of permissions that do not have a matching name.
     *
     * @param perms The names to remove.
     * @return A new permission wrapper that otherwise has the same permissions
     * minus those listed in the permissions list.
     */
    public PermissionWrapper difference(final Collection<String> perms) {
        final PermissionWrapper result;
        // With nothing to remove, this same wrapper is returned, not a copy.
        if (perms == null || perms.isEmpty()) result = this;
        else {
            final ArrayList<Permission> newSet = new ArrayList<>(perms.size());

            for (Permission p : mPermissions) {
                if (!perms.contains(p.permission())) {
                    newSet.add(p);
                }
            }

            // Keeps duplicates and the order of this wrapper.
            result = new PermissionWrapper(newSet);
        }
        return result;
    }

    /**
     * The remaining set of permissions that do not have a matching name in the specified
     * permission wrapper.
     *
     * @param perms The names to remove.
     * @return A new permission wrapper that otherwise has the same permissions
     * minus those listed in the permissions list.
     */
    public PermissionWrapper difference(final PermissionWrapper perms) {
        final PermissionWrapper result;
        if (perms == null || perms.isEmpty()) result = this;
        else {
            final ArrayList<Permission> newSet = new ArrayList<>(this.size());
            final Collection<String> names = perms.names();

            for (Permission p : mPermissions) {
                if (!names.contains(p.permission())) {
                    newSet.add(p);
                }
            }

            result = new PermissionWrapper(newSet);
        }
        return result;
    }

    /**
     * Intersect the set of permissions by permission name.
     *
     * @param perms The set of {@link String} permission names to intersect.
     * @return A permission wrapper with only the intersected permission names.
     */
    public PermissionWrapper intersect(final Collection<String> perms) {
        final PermissionWrapper result;
        if (perms != null && !perms.isEmpty()) {
            final ArrayList<Permission> newSet = new ArrayList<>(perms.size());

            for (Permission perm : mPermissions) {

                if (perms.contains(perm.permission())) {
                    newSet.add(perm);
                }
            }

            result = new PermissionWrapper(newSet);
        } else {
            // Intersecting with no names always gives an empty wrapper, unlike difference, which
            // returns this wrapper.
            result = new PermissionWrapper(null);
        }
        return result;
    }

    /**
     * Is the collection empty.
     *
     * @return Is the collection empty.
     */
    public boolean isEmpty() {
        return mPermissions.isEmpty();
    }

    @Override
    public Iterator<Permission> iterator() {
        final Iterator<Permission> iterator = mPermissions.iterator();
        return new Iterator<Permission>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Permission next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                // Removal is blocked because it would change the shared collection and leave the
                // cached name set stale.
                throw new UnsupportedOperationException("Remove is not supported by this iterator.");
            }
        };
    }

    /**
     * Get the permission name set.  This is useful when interacting with
     * the permissions API.
     *
     * @return The set of permission names, non-null.
     */
    public Set<String> names() {
        // Built once and cached; later changes to the underlying collection are not reflected. The
        // cached set is mutable and shared with callers.
        if (mNameSet == null) {
            mNameSet = new HashSet<>();

            for (Permission perm : mPermissions) {
                mNameSet.add(perm.permission());
            }
        }
        return mNameSet;
    }

    /**
     * Get the size of this permission wrapper.
     *
     * @return The size of the permission wrapper.
     */
    public int size() {
        return mPermissions.size();
    }
}
