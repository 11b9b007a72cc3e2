/*
 * Builds a vertical list of folder tiles for the device's media: an All Videos tile first when one
 * can be made, then one tile per image bucket found in MediaStore. onCreateView sizes each tile to
 * a quarter of the screen height and calls addVideoFolder. It then runs a grouped image query and
 * passes each row to addFolderView. Tapping a folder tile swaps a FolderPhotosFragment into the
 * host's folder panel and slides the pager out; tapping All Videos starts AllVideosGallery. The
 * grouped cursor stays open in folderCursor so that updateFolderTitle can report the folder count
 * later.
 */
package com.lanvaren.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

public class FolderListFragment extends Fragment 
{
	/**
	 * Parent of every tile added by addAllVideosView and addFolderView. It is set in onCreateView,
	 * so both methods must run after that point.
	 */
	LinearLayout container;
	/**
	 * Holds one row per image folder. It stays open after onCreateView because updateFolderTitle
	 * reads its count, and it is closed and replaced when the view is rebuilt.
	 */
	Cursor folderCursor;
	/**
	 * Points at the fragment created by the most recent folder tap; each tap replaces it.
	 */
	public FolderPhotosFragment photosFragment;
	/**
	 * Pixel height of every tile frame, a quarter of the screen height (a 1920 px tall screen
	 * gives 480).
	 */
	int frameHeight;
	
	public int dpToPx(int dp)
	{
	    
		// Rounds to the nearest pixel by adding 0.5 before truncating: 7 dp at density 2.75 gives
		// 19.25 + 0.5 = 19.75, so 19 px.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = (int) (dp * displayMetrics.density + 0.5);
	    return px;
	}
	
	public void addVideoFolder()
	{
		 // Thumbnail projection; only its data column is read below.
		 String[] projection = {  MediaStore.Video.Media.DATA,MediaStore.Video.Thumbnails.VIDEO_ID};
		 String[] videoProjection = {  MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE};
		 String thumbSelection = "";
		 // Only the first video row is used. Its id selects the single thumbnail that stands for
		 // the whole All Videos tile.
		 Cursor c = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		 videoProjection, null, null, null);
		 // No videos on the device: nothing to show
		 if (!c.moveToFirst())
		 {
			 c.close();
			 return;
		 }

		 int id=c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
		 c.close();
		 // Builds the filter by appending the numeric id, so an id of 42 selects thumbnails whose
		 // VIDEO_ID is 42.
		 thumbSelection= MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id;
		 Cursor thumbCursor = getActivity().getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, projection, thumbSelection, null, null);
		 
		 String thumbNailPath = null;
		 // The tile is added only when a stored thumbnail exists for that first video. A video
		 // without a generated thumbnail leaves the All Videos tile out entirely.
		 if (thumbCursor!=null&&thumbCursor.moveToFirst()) {
		 thumbNailPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
		 }
		 
		 Log.d("_!total", " = "+thumbCursor.getCount());
		 thumbCursor.close();
		 if(thumbNailPath!=null)
		 {
			 addAllVideosView(Uri.parse(thumbNailPath));
		 }
	}
	
	public void addAllVideosView(Uri pathUri)
	{
		// Uses the same tile layout as addFolderView, but a click here opens the video gallery
		// activity instead of a fragment.
		View toAdd = LayoutInflater.from(getActivity()).inflate(R.layout.single_folder_view,null);
		
    	FrameLayout f = (FrameLayout)toAdd.findViewById(R.id.first_frame);
    	f.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frameHeight));
    	f.setOnClickListener(new View.OnClickListener()
    	{

			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getActivity(), AllVideosGallery.class);
				startActivity(intent);
				// Passes the enter animation for the new activity and the exit animation for this
				// one, matching the slide used when a folder opens.
				getActivity().overridePendingTransition(R.anim.right_to_center , R.anim.center_to_left);
			}
    		
    	});
    	f.setForeground(getResources().getDrawable(R.drawable.ripple_effect_white));
    	ImageView folderThumbnail = (ImageView) toAdd.findViewById(R.id.first_image);
    	// Shows a preview at 1% size first, and shows the no_image drawable if loading fails.
    	Glide.with(getActivity()).load(pathUri.toString()).thumbnail(0.01f).centerCrop().crossFade()
    			.error(R.drawable.no_image)
				.priority(Priority.IMMEDIATE)
				.into(folderThumbnail);
    	TextView fName = (TextView) toAdd.findViewById(R.id.folder_name);
    	fName.setText("All Videos");
    	
    	// A 7 dp spacer follows every tile, and each tile is always added together with its
    	// spacer.
    	View space = new View(getActivity());
    	space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(7)));
    	container.addView(toAdd);
		container.addView(space);	
	}
	
	public void addFolderView(Uri pathUri,final String folderName)
	{
		View toAdd = LayoutInflater.from(getActivity()).inflate(R.layout.single_folder_view,null);
		
    	FrameLayout f = (FrameLayout)toAdd.findViewById(R.id.first_frame);
    	f.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frameHeight));
    	f.setOnClickListener(new View.OnClickListener()
    	{

			@Override
			public void onClick(View v) 
			{
				Bundle extras = new Bundle();
				// The name travels as an argument under folder_name, the key FolderPhotosFragment
				// reads in onCreateView to select its images.
				extras.putString("folder_name", folderName);
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				photosFragment = new FolderPhotosFragment();
				photosFragment.setArguments(extras);
				// replace removes any folder fragment already in the panel, so only one folder is
				// open at a time.
				transaction.replace(R.id.folder_open, photosFragment);
				transaction.commit();
				
				final Animation anim_out_left = AnimationUtils.loadAnimation(getActivity(), R.anim.center_to_left);
				Animation anim_in_right = AnimationUtils.loadAnimation(getActivity(), R.anim.right_to_center);

				// The pager is hidden only after 300 ms so that its slide-out animation plays on a
				// visible view. Hiding it at once would cut the animation short.
				new Handler().postDelayed(new Runnable() 
				{
					
					@Override
					public void run() {
						((MainActivity) getActivity()).pager.setVisibility(View.GONE);
					}
				}, 300);
				((MainActivity) getActivity()).pager.startAnimation(anim_out_left);
				((MainActivity) getActivity()).folderOpenPanel.setVisibility(View.VISIBLE);
				((MainActivity) getActivity()).folderOpenPanel.startAnimation(anim_in_right);
					
			}
    		
    	});
    	ImageView folderThumbnail = (ImageView) toAdd.findViewById(R.id.first_image);
    	Glide.with(getActivity()).load(pathUri.toString()).thumbnail(0.01f).centerCrop().crossFade()
    			.error(R.drawable.no_image)
				.priority(Priority.IMMEDIATE)
				.into(folderThumbnail);
    	TextView fName = (TextView) toAdd.findViewById(R.id.folder_name);
    	fName.setText(folderName);
    	
    	View space = new View(getActivity());
    	space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(7)));
    	container.addView(toAdd);
		container.addView(space);	
	}
	
	
	public void updateFolderTitle()
	{
		MainActivity a = (MainActivity) getActivity();
		// Counts folder rows, including any row whose image path was null and so got no tile.
		a.titleView.setText("All Folders (" + folderCursor.getCount() + ")");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View customView = inflater.inflate(R.layout.folder_view_fragment, container, false);
		this.container = (LinearLayout) customView.findViewById(R.id.addFolder);
		// Computed before addVideoFolder and the folder loop because both read frameHeight for the
		// tile size.
		frameHeight =  getResources().getDisplayMetrics().heightPixels/4;
		String[] projection = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,  MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA};
         
		addVideoFolder();
		//Query external storage
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
		// When the view is rebuilt, the previous grouped cursor is closed before it is replaced.
		if (folderCursor != null)
			folderCursor.close();
		// The provider wraps the selection in parentheses, which yields (1) GROUP BY 1,(2). That
		// groups rows by the first two projected columns, bucket id and name, giving one row per
		// folder. Folders are ordered by their newest date taken.
		folderCursor = getActivity().getContentResolver().query(imageUri, projection,
	    		"1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
		if(folderCursor.moveToFirst())
		{
			int columnIndex = folderCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			int columnIndexDate = folderCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
			int columnIndexData = folderCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			do
			{	
				String s = folderCursor.getString(columnIndex);
				String dateTaken = folderCursor.getString(columnIndexDate);
				 String imgPath = folderCursor.getString(columnIndexData);
				// Rows without a file path are skipped, so there can be fewer tiles than rows.
				if(imgPath!=null)
				{
					Uri path = Uri.parse(imgPath);
					addFolderView(path, s);
				}
				
			}
			while(folderCursor.moveToNext());
		}
		
		return customView;
	}

	
}
