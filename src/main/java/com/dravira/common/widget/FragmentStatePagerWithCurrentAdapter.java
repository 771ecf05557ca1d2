/*
 * Keeps a map from position to fragment for a state-saving pager adapter, so that any live page
 * can be looked up, including the one last reported by onPageSelected. Subclasses supply pages
 * through getItemAtIndex. Entries are added when fragments are created or restored and removed
 * when they are destroyed, so lookups return null for pages not held. The adapter must be
 * registered as the pager's page-change listener, or currentPage stays 0.
 */
package com.dravira.common.widget;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

public abstract class FragmentStatePagerWithCurrentAdapter extends
		FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	private SparseArray<Fragment> mPageReferenceMap;
	int currentPage = 0;

	public FragmentStatePagerWithCurrentAdapter(FragmentManager fm) {
		super(fm);
		this.mPageReferenceMap = new SparseArray<Fragment>();
	}

	public abstract Fragment getItemAtIndex(int index);

	@Override
	public final Fragment getItem(int index) {
		Fragment frag;
		frag = getItemAtIndex(index);
		mPageReferenceMap.put(index, frag);
		return frag;
	}	

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Fragments the adapter restores from saved state come back here without getItem.
		Fragment frag = (Fragment) super.instantiateItem(container, position);
		mPageReferenceMap.put(position, frag);
		return frag;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mPageReferenceMap.remove(position);
	}

	public Fragment getCurrentItem() {
		return mPageReferenceMap.get(currentPage);
	}

	public Fragment getFragment(int position) {
		return mPageReferenceMap.get(position);
	}	

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
