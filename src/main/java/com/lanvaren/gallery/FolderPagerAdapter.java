/*
 * Serves a list of fragments to a ViewPager, one page per list entry in list order. Because
 * getItemPosition answers POSITION_NONE, each notifyDataSetChanged drops and rebuilds all current
 * pages instead of keeping them.
 */
package com.lanvaren.gallery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class FolderPagerAdapter extends FragmentStatePagerAdapter
{
	List<Fragment> fragments;
	
	public FolderPagerAdapter(FragmentManager fm, List<Fragment> fragments)
	{
		super(fm);
		// The list is held by reference, so entries the caller later adds or removes are reflected
		// in getCount and getItem.
		this.fragments = fragments;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
	@Override
	public Fragment getItem(int position)
	{
		return this.fragments.get(position);
	}
	
	@Override
	public int getCount()
	{
		return this.fragments.size();
	}
	
	@Override
	public void finishUpdate(ViewGroup container)
	{
		super.finishUpdate(container);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
	}
}
