/*
 * Keeps a TabLayout's tabs in step with a ViewPager's adapter and current page, and can switch the
 * tab strip between fixed and scrollable mode depending on whether every tab fits. The constructor
 * wires four listeners. Adapter data changes post a rebuild through scheduleUpdate, and adapter
 * swaps move the data observer and rebuild at once. Page scrolls and selections move the tab
 * indicator, and tab taps move the pager. populate rebuilds all tabs and sets the populating flag
 * while it runs, and deferred work is held in three Runnable fields posted to the tab layout, each
 * cancelled before it is replaced.
 */
package com.ixririx.ioicommunity.helper;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.ViewCompat;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TabLayoutPagerBinder {
    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    /**
     * When true, every rebuild and every setCentered(true) runs adjustTabMode to choose between
     * fixed and scrollable mode.
     */
    protected boolean centered=false;

    /**
     * True only for the duration of populate; it is reset in a finally block, so an exception from
     * adapter code cannot leave it set.
     */
    protected boolean populating;

    /**
     * Rebuild queued by scheduleUpdate; null when none is waiting.
     */
    protected Runnable pendingUpdate;

    /**
     * Mode adjustment queued while the tab layout was not yet laid out; while it is non-null,
     * further scrollTabStrip calls do nothing until it runs or is cancelled.
     */
    protected Runnable pendingScroll;

    /**
     * Scroll-to-selected-tab queued by adjustTabMode after a switch from fixed to scrollable mode.
     */
    protected Runnable pendingSelect;

    protected ViewPager.OnAdapterChangeListener pagerListener;

    protected DataSetObserver dataSetObserver;

    protected TabLayout.OnTabSelectedListener tabSelectedListener;

    protected TabLayoutPageListener pageChangeListener;

    public TabLayoutPagerBinder(TabLayout tabLayout, ViewPager viewpager) {
        // The adapter is required up front because setup populates from it and registers the data
        // observer on it.
        if (viewpager.getAdapter() == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }
        this.tabLayout = tabLayout;
        this.viewPager = viewpager;

        this.dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                TabLayoutPagerBinder.this.scheduleUpdate();
            }
        };

        this.tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TabLayoutPagerBinder.this.onTabUnselected(tab);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TabLayoutPagerBinder.this.onTabSelected(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                TabLayoutPagerBinder.this.onTabReselected(tab);
            }
        };

        // Added to the pager, but it reaches the tab layout only through a weak reference.
        this.pageChangeListener = new TabLayoutPageListener(tabLayout);

        this.pagerListener = new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                TabLayoutPagerBinder.this.onAdapterChanged(viewPager, oldAdapter, newAdapter);
            }
        };

        // setup runs last, after every listener object exists, since it registers them all.
        setup(tabLayout, this.viewPager);
    }

    /**
     * Hook for subclasses: the default tab carries only the adapter's page title for that
     * position.
     */
    protected TabLayout.Tab createTab(TabLayout tabLayout, PagerAdapter adapter, int position) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(adapter.getPageTitle(position));
        return tab;
    }

    protected void onTabUnselected(TabLayout.Tab tab) {
        if (this.populating) {
            return;
        }
    }

    protected void configureTab(TabLayout.Tab tab) {
        if (tab.getCustomView() == null){
            tab.setCustomView((View) null);
        }
    }

    protected void prepareTab(TabLayout.Tab tab) {
        configureTab(tab);
    }

    private void scrollToSelectedTab() {
        tabLayout.setScrollPosition(tabLayout.getSelectedTabPosition(), 0.0F, false);
    }

    /**
     * Turning this on runs a mode adjustment at the current scroll offset, because -1 tells
     * scrollTabStrip to read it. Turning it off only drops a queued adjustment and leaves the
     * current tab mode as it is.
     */
    public void setCentered(boolean centered) {
        if (this.centered == centered) {
            return;
        }

        this.centered = centered;
        if (centered) {
            scrollTabStrip(-1);
        } else {
            cancelPendingScroll();
        }
    }

    protected void cancelPendingSelect() {
        if (pendingSelect != null) {
            tabLayout.removeCallbacks(pendingSelect);
            pendingSelect = null;
        }
    }

    /**
     * Moves the pager to the chosen tab's page, and this also happens while populate restores the
     * selection.
     */
    protected void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());

        if (this.populating) {
            return;
        }

        viewPager.setCurrentItem(tab.getPosition());
        // A selection supersedes any queued scroll-to-selected-tab.
        cancelPendingSelect();
    }

    protected void scheduleUpdate() {
        // Cancelling first means a burst of data-set changes before the posted runnable runs ends
        // in a single rebuild. The runnable reads the adapter and current item when it runs, not
        // when it was queued.
        cancelPendingSelect();
        cancelPendingUpdate();

        // cancelPendingUpdate has just cleared the field, so a fresh runnable is built on every
        // call.
        if (pendingUpdate == null) {
            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    TabLayoutPagerBinder.this.populate(tabLayout, viewPager.getAdapter(), viewPager.getCurrentItem());
                }
            };
        }

        tabLayout.post(pendingUpdate);
    }

    /**
     * Removes every tab and re-adds one per adapter page without selecting any, then selects the
     * saved page and restores the horizontal scroll offset read before the removal. A null adapter
     * leaves the layout with no tabs.
     */
    protected void populate(TabLayout tabLayout, PagerAdapter adapter, int selectedPosition) {
        try {
            populating = true;
            int selectedTabPos = tabLayout.getSelectedTabPosition();
            int scrollX = tabLayout.getScrollX();
            tabLayout.removeAllTabs();

            if (adapter != null) {
                int adapterCount = adapter.getCount();
                TabLayout.Tab tab;
                for (int i = 0; i < adapterCount; i++) {
                    tab = makeTab(tabLayout, adapter, i);
                    tabLayout.addTab(tab, false);
                    prepareTab(tab);
                }

                // Clamps the selection to the last page. With selectedPosition 7 and 5 pages, tab
                // 4 is selected; with 0 pages the result is -1 and nothing is selected.
                int dstPosition = Math.min(selectedPosition, adapterCount - 1);
                if (dstPosition >= 0) {
                    tab = tabLayout.getTabAt(dstPosition);
                    tab.select();
                }

                // Centered mode re-runs the fit check at the old offset; otherwise a scrollable
                // strip is put back at the offset read before the tabs were removed.
                if (centered) {
                    scrollTabStrip(scrollX);
                } else if (tabLayout.getTabMode() == TabLayout.MODE_SCROLLABLE) {
                    tabLayout.scrollTo(scrollX, 0);
                }
            }
        } finally {
            populating = false;
        }
    }

    protected void onTabReselected(TabLayout.Tab tab) {
        if (this.populating) {
            return;
        }
    }

    protected void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        // Ignores callbacks from any other pager.
        if (this.viewPager != viewPager) {
            return;
        }

        // Moves the data observer from the old adapter to the new one and then rebuilds
        // immediately, not posted.
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(dataSetObserver);
        }

        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(dataSetObserver);
        }

        populate(tabLayout, newAdapter, viewPager.getCurrentItem());
    }

    protected void cancelPendingUpdate() {
        if (pendingUpdate != null) {
            tabLayout.removeCallbacks(pendingUpdate);
            pendingUpdate = null;
        }
    }

    protected void cancelPendingScroll() {
        if (pendingScroll != null) {
            tabLayout.removeCallbacks(pendingScroll);
            pendingScroll = null;
        }
    }

    /**
     * A scrollX below zero means "use the layout's current scroll offset". If a deferred
     * adjustment is already queued, the call does nothing and the queued one keeps its own target.
     * Before layout the fit check has no measured sizes to work with, so the work is posted to run
     * later on the UI thread.
     */
    protected void scrollTabStrip(final int scrollX) {
        if (pendingScroll != null) {
            return;
        }

        final int target = scrollX >= 0 ? scrollX : tabLayout.getScrollX();
        if (ViewCompat.isLaidOut(tabLayout)) {
            adjustTabMode(tabLayout, target);
        } else {
            pendingScroll = new Runnable() {
                @Override
                public void run() {
                    pendingScroll = null;
                    adjustTabMode(tabLayout, target);
                }
            };

            tabLayout.post(pendingScroll);
        }
    }

    protected TabLayout.Tab makeTab(TabLayout tabLayout, PagerAdapter adapter, int pos) {
        return createTab(tabLayout,adapter,pos);
    }

    /**
     * Populates before the tab-selected listener is added, so selecting the initial tab does not
     * call back into the pager.
     */
    protected void setup(TabLayout tabLayout, ViewPager viewPager) {
        PagerAdapter pagerAdapter = viewPager.getAdapter();
        if (pagerAdapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }

        populate(tabLayout, pagerAdapter, viewPager.getCurrentItem());
        viewPager.getAdapter().registerDataSetObserver(dataSetObserver);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.addOnAdapterChangeListener(pagerListener);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    /**
     * Returns 1 when the tabs fit side by side in fixed mode, and 0 otherwise. Each tab view is
     * measured with an unspecified width and an exact height equal to the inner height, which
     * gives its natural width. For example, inner width 1000 and tabs of 200, 220, 180 and 210
     * give a total of 810 and a widest tab of 220, under the 250 share, so the result is 1. A
     * widest tab of 260 gives 0 even though the total still fits.
     */
    protected int canFitAllTabs(TabLayout tabLayout) {
        // Treats the layout's first child as the strip LinearLayout holding one view per tab.
        LinearLayout slidingTabStrip = (LinearLayout) tabLayout.getChildAt(0);
        int tabCount = slidingTabStrip.getChildCount();

        int tabLayoutWidth = tabLayout.getMeasuredWidth() - tabLayout.getPaddingLeft() - tabLayout.getPaddingRight();
        int HMargin = tabLayout.getMeasuredHeight() - tabLayout.getPaddingTop() - tabLayout.getPaddingBottom();
        // With no tabs it reports a fit.
        if (tabCount == 0) {
            return 1;
        }

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(HMargin, View.MeasureSpec.EXACTLY);
        int realWidth = 0;
        int maxWidth = 0;

        for (int i = 0; i < tabCount; i++) {
            View childAt = slidingTabStrip.getChildAt(i);
            childAt.measure(0, widthMeasureSpec);
            int measuredWidth = childAt.getMeasuredWidth();
            realWidth += measuredWidth;
            maxWidth = Math.max(maxWidth, measuredWidth);
        }

        return realWidth < tabLayoutWidth && maxWidth < tabLayoutWidth / tabCount ? 1 : 0;
    }

    /**
     * Switches to scrollable, centered mode first so the fit check measures natural widths, then
     * uses fixed fill mode if every tab fits. Otherwise it centers the strip. If the mode was
     * already scrollable it restores scrollX; after a change from fixed it posts a scroll to the
     * selected tab instead.
     */
    protected void adjustTabMode(TabLayout tabLayout, int scrollX){
        int mode = tabLayout.getTabMode();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        if (canFitAllTabs(tabLayout) == 1) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            cancelPendingSelect();
        } else {
            ((LinearLayout)tabLayout.getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);

            cancelPendingSelect();
            if (mode == TabLayout.MODE_SCROLLABLE) {
                tabLayout.scrollTo(scrollX, 0);
            } else {
                pendingSelect = new Runnable(){

                    @Override
                    public void run() {
                        pendingSelect = null;
                        scrollToSelectedTab();
                    }
                };
                this.tabLayout.post(pendingSelect);
            }
        }
    }

    /**
     * Calls TabLayout's non-public selectTab(Tab, boolean) through reflection, so the pager
     * listener can choose whether the indicator is updated.
     */
    static class TabSelector {
        /**
         * Looked up once, when the class is initialised. If the method is absent, the
         * IllegalStateException from findMethod surfaces as a class initialisation error on first
         * use.
         */
        private static final Method selectTabMethod = TabSelector.findMethod(TabLayout.class,
                "selectTab", TabLayout.Tab.class, boolean.class);

        /**
         * Never returns normally: it rethrows the target's RuntimeException as is and wraps any
         * other throwable in IllegalStateException.
         */
        private static RuntimeException unwrapException(InvocationTargetException e2){
            Throwable t = e2.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new IllegalStateException(t);
            }
        }

        private static Method findMethod(Class<?> clazz, String methodName, Class<?>... argTypes)
                throws RuntimeException {
            try {
                Method method = clazz.getDeclaredMethod(methodName, argTypes);
                // Required because the looked-up method is not public.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }

        public static void selectTab(TabLayout tabLayout, TabLayout.Tab tab, boolean updateIndicator){
            try {
                selectTabMethod.invoke(tabLayout, tab, updateIndicator);
            } catch (IllegalAccessException e) {
                new IllegalStateException(e);
            } catch (InvocationTargetException e2) {
                unwrapException(e2);
            }
        }
    }

    /**
     * Mirrors pager scrolling onto the tab indicator. It keeps the last two scroll states as
     * ViewPager reports them: 0 idle, 1 dragging, 2 settling.
     */
    protected static class TabLayoutPageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;
        private int previousScrollState;
        /**
         * Weak, so the pager's listener list does not keep the tab layout reachable.
         */
        private final WeakReference<TabLayout> tabLayoutRef;

        public TabLayoutPageListener(TabLayout tabLayout){
            tabLayoutRef = new WeakReference(tabLayout);
            return;
        }

        private boolean isSettling() {
            // True while the user drags, or while the pager settles after a drag. A settle that
            // starts from idle, as after setCurrentItem from a tab tap, gives false, so the
            // indicator is not moved page by page then.
            return this.scrollState == 1 || (this.scrollState == 2 && this.previousScrollState == 1);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            TabLayout tabLayout = this.tabLayoutRef.get();
            if (tabLayout != null && isSettling()) {
                // Inside this branch the third argument is always true.
                tabLayout.setScrollPosition(position, positionOffset, this.scrollState == 1 || (this.scrollState == 2 && this.previousScrollState == 1));
            }
        }

        // scroll state changed
        @Override
        public void onPageScrollStateChanged(int state) {
            // The previous state is kept so isSettling can tell a settle that follows a drag from
            // one that starts from idle.
            this.previousScrollState = this.scrollState;
            this.scrollState = state;
        }

        // page selected
        @Override
        public void onPageSelected(int position) {
            TabLayout tabLayout = (TabLayout) this.tabLayoutRef.get();
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position) {
                // Passes updateIndicator true only when the pager is idle, that is, for a page
                // change without a swipe; during a swipe onPageScrolled already positions the
                // indicator. The position check skips tabs that are already selected.
                TabSelector.selectTab(tabLayout, tabLayout.getTabAt(position), this.scrollState == 0);
            }
        }
    }

    // Other names the screens call these by.

    public void setAutoAdjustEnabled(boolean centered) { setCentered(centered); }
    /**
     * Like the line above, this only forwards to setCentered.
     */
    public void setEnabled(boolean centered) { setCentered(centered); }
}
