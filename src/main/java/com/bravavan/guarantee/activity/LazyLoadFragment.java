/*
 * Calls lazyLoad every time setUserVisibleHint reports the page visible, so it can run many times
 * over a fragment's life.
 */
package com.bravavan.guarantee.activity;

/**
 * ViewPager 中的页面：每次对用户可见时调用 lazyLoad()（可能早于 onCreateView，子类自行判断视图是否已建）。
 */
public abstract class LazyLoadFragment extends BaseFragment {

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();
}
