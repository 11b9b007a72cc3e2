/*
 * Pages through the image rows of a MediaStore cursor, one zoomable PhotoView per row, loading
 * each file path with Glide. A tap on either PhotoView of any page flips the single
 * controlsVisible flag and tells ViewImageActivity to show or hide its controls, so the flag is
 * shared across pages. swapCursor replaces the cursor, and because getItemPosition answers
 * POSITION_NONE, the notify it triggers makes the pager rebuild every page from the new cursor.
 */
package com.lanvaren.gallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewImageAdapter extends PagerAdapter
{
	Cursor cursor;
	Context context;
	/**
	 * Holds the position of the most recently instantiated page.
	 */
	int currentPosition;
	/**
	 * Starts false, so the first tap shows the controls.
	 */
	boolean controlsVisible = false;
	public ViewImageAdapter(Context context, Cursor cursor)
	{
		this.context = context;
		this.cursor = cursor;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public Cursor swapCursor(Cursor newCursor)
	{

		// For the same cursor it returns null, so the caller does not close the cursor still in
		// use.
		if (newCursor == cursor)
		{
			return null;
		}
		else
		{
			Cursor oldCursor = this.cursor;
			this.cursor = newCursor;
			if (newCursor != null)
			{
				// notify the observers about the new cursor
				try
				{
					((Activity) context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

							notifyDataSetChanged();

						}

					});
				}
				catch(Exception e)
				{
					notifyDataSetChanged();
				}
			}
			// The caller owns the returned cursor and is expected to close it.
			return oldCursor;

		}
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// Moves the shared cursor before reading DATA; any other reader of this cursor sees it
		// moved.
		cursor.moveToPosition(position);

		final int currentPos = position;
		currentPosition = currentPos;
		final Uri imageUri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));

		View layout = LayoutInflater.from(context).inflate(R.layout.view_image_image_adapter, null);

		layout.setTag(currentPos);
		PhotoView img = (PhotoView)layout.findViewById(R.id.imgview_viewpager);

		//Show/Hide controls in View Image Activity
		PhotoView clearImg = (PhotoView)layout.findViewById(R.id.clear_image_view);
		// This view and img below toggle the same flag, so taps on either one alternate between
		// show and hide.
		clearImg.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener()
		{
			@Override
			public void onViewTap(View view, float x, float y) 
			{
				if(controlsVisible == false)
				{
					((ViewImageActivity) context).toggleControls(true);
					controlsVisible = true;	
				}
				else
				{
					((ViewImageActivity) context).toggleControls(false);
					controlsVisible = false;
				}
				
			}
		});
		img.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener()
		{

			@Override
			public void onViewTap(View view, float x, float y) 
			{
				if(controlsVisible == false)
				{
					((ViewImageActivity) context).toggleControls(true);
					controlsVisible = true;	
				}
				else
				{
					((ViewImageActivity) context).toggleControls(false);
					controlsVisible = false;
				}

			}

		});
		// Cross-fades in over 250 ms and shows the no_image drawable if loading fails.
		Glide.with(context).load(imageUri.toString()).error(R.drawable.no_image)
				.crossFade(250)
				.priority(Priority.IMMEDIATE)
				.into(img);
		((ViewPager) container).addView(layout);
		return layout;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{

		// Requires the root of view_image_image_adapter to be a RelativeLayout, since both this
		// method and isViewFromObject cast to it.
		RelativeLayout layout = (RelativeLayout) object;    
		ImageView img = (ImageView) layout.findViewById(R.id.imgview_viewpager);
		// Clears the image before removing the view, so the page drops its reference to the
		// bitmap.
		img.setImageBitmap(null);
		container.removeView((RelativeLayout) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		// The key returned by instantiateItem is the layout itself, so a match is plain identity.
		return view == ((RelativeLayout) object);
	}
	@Override
	public int getCount() {
		return cursor.getCount();
	}

	public Cursor getCursor()
	{
		return cursor;
	}
}
