/*
 * Lets subclasses read the fragments the activity's fragment manager holds as added, copied from
 * its package-level mAdded list.
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's base for activities whose screens are fragments moved by a navigator. It is the
 * support library's FragmentActivity; the navigators take it as their context and use its support
 * fragment manager. It sits in the support package to read which fragments are attached, which the
 * public FragmentManager of this library version does not tell. The map view works in any
 * activity, so no map-specific base is needed.
 */
public abstract class FragmentActivityFeature extends FragmentActivity {

    /**
     * @return the fragments now attached to the activity, in the order they were added
     */
    public List<Fragment> getAttachedFragments() {
        // The result is a fresh list, so callers may change it without altering the manager's own
        // list. When mAdded is null the result is empty.
        List<Fragment> attached = new ArrayList<Fragment>();
        if (mFragments.mAdded != null) {
            attached.addAll(mFragments.mAdded);
        }
        return attached;
    }
}
