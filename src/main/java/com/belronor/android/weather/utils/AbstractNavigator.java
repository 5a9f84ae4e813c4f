/*
 * Switches fragment screens within one activity and keeps a history of destinations. navigateTo
 * and popBackStack both go through show, which asks the subclass's chooseNext for the fragment. In
 * one transaction, show merges the extras into its arguments, detaches every other attached
 * MapAppFragment, and attaches and shows the target. It then commits and calls onNavigated.
 * history holds each destination at most once, most recent last; navigateTo moves a revisited
 * destination to the end, and popBackStack drops the last entry and shows the one before it.
 */
package com.belronor.android.weather.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivityFeature;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.utils.Navigator;
import com.belronor.android.weather.ui.MapAppFragment;

import java.util.LinkedList;

/**
 * Moves between the fragment screens of one activity. The subclass maps a destination id to its
 * fragment (chooseNext); this class shows that fragment and detaches the one shown before, so a
 * screen stops while it is away and starts again when it comes back. The screens shown are kept in
 * a history that popBackStack walks back.
 */
public abstract class AbstractNavigator implements Navigator {

    /**
     * Built from the runtime class, so log lines carry the subclass's name.
     */
    protected final String TAG = getClass().getSimpleName();

    protected FragmentActivityFeature context;

    /**
     * The screen the shown screen belongs to; -1 for none.
     */
    protected int parent = -1;

    /**
     * Each destination appears at most once; the last entry is the screen shown.
     */
    private final LinkedList<Integer> history = new LinkedList<Integer>();

    public AbstractNavigator(FragmentActivityFeature context) {
        this.context = context;
    }

    /**
     * Finds the fragment of the destination, adding a new one to ft when there is none yet. The
     * transaction is committed by the caller.
     *
     * @return the fragment, or null for an unknown destination
     */
    protected abstract MapAppFragment chooseNext(int destination, FragmentManager fm,
            FragmentTransaction ft);

    @Override
    public void navigateTo(int destination) {
        navigateTo(destination, null);
    }

    @Override
    public void navigateTo(int destination, Bundle extras) {
        if (show(destination, extras)) {
            // Integer.valueOf picks remove(Object) instead of remove(int index). Trace: history
            // [1, 5, 7] and navigateTo(5) gives [1, 7, 5].
            history.remove(Integer.valueOf(destination));
            // Only a destination that show accepted enters the history.
            history.addLast(destination);
        }
    }

    /**
     * Goes back to the screen shown before the current one.
     *
     * @return false when there is no such screen
     */
    @Override
    public boolean popBackStack() {
        // With one entry or none there is nothing to go back to.
        if (history.size() < 2) {
            return false;
        }
        // Continuing the trace, [1, 7, 5] becomes [1, 7] and shows 7; 7 is already the last entry,
        // so nothing is added.
        history.removeLast();
        return show(history.getLast(), null);
    }

    /**
     * Shows the fragment of the destination and detaches every other attached screen.
     *
     * @return false when the destination is unknown
     */
    protected boolean show(int destination, Bundle extras) {
        FragmentManager fm = context.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // chooseNext may add a new fragment to ft, so it must run on the same transaction that is
        // committed below.
        MapAppFragment next = chooseNext(destination, fm, ft);
        if (next == null) {
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "show: no screen for destination " + destination);
            return false;
        }
        if (extras != null) {
            // The screens read their arguments when they start, after this commit.
            Bundle args = next.getArguments();
            if (args != null) {
                args.putAll(extras);
            } else if (!next.isAdded() && !next.isDetached()) {
                next.setArguments(new Bundle(extras));
            } else if (WxAppConfigInfo.DEBUG) {
                Log.w(TAG, "show: the screen of " + destination + " takes no arguments");
            }
        }

        MapAppFragment leaving = null;
        // If several are attached, the last one found gives the exit animation.
        for (Fragment f : context.getAttachedFragments()) {
            if (f != next && f instanceof MapAppFragment) {
                leaving = (MapAppFragment) f;
            }
        }
        // Custom animations apply to the operations added after this call, so it comes before the
        // detach and attach below.
        if (isAnimated(destination)) {
            ft.setCustomAnimations(next.getEnterAnimation(),
                    leaving != null ? leaving.getExitAnimation() : 0);
        }
        // Every attached screen but the target is detached, so only one stays running.
        for (Fragment f : context.getAttachedFragments()) {
            if (f != next && f instanceof MapAppFragment) {
                ft.detach(f);
            }
        }
        // chooseNext may have added the target screen of a detail screen in the same transaction;
        // it waits detached until it is navigated to.
        Fragment target = next.getTargetFragment();
        // Only a target that is neither added nor detached is detached here, which means one
        // chooseNext added in this transaction.
        if (target != null && target != next && !target.isAdded() && !target.isDetached()) {
            ft.detach(target);
        }
        // A fragment that was just added is not detached and needs no attach.
        if (next.isDetached()) {
            ft.attach(next);
        }
        if (next.isHidden()) {
            ft.show(next);
        }
        // Navigation also follows timers and data callbacks, which may come after the state
        // was saved.
        ft.commitAllowingStateLoss();
        // The commit is not executed yet at this point; onNavigated sees the chosen destination,
        // not the finished views.
        onNavigated(destination);
        return true;
    }

    /**
     * Called after the destination was shown.
     */
    protected void onNavigated(int destination) {
    }

    /**
     * @return false for the destinations shown without transition animations
     */
    protected boolean isAnimated(int destination) {
        // Subclasses return false to switch animations off for a destination.
        return true;
    }
}
