/*
 * Shows the images of one MediaStore bucket, named by the folder_name argument, in a grid backed
 * by a GalleryAdapter cursor ordered newest-added first. The host can be MainActivity or
 * FolderShortcutActivity: UI updates cast to MainActivity first and retry with
 * FolderShortcutActivity when that throws. onCreateView runs the query and wires taps, long
 * presses and selection counts. onResume re-counts the folder and calls reloadPhotos when the size
 * has changed. The folder shortcut button turns the first image into a letter icon through
 * decodeSampledBitmap and makeLetterIcon, then asks the launcher for a home-screen shortcut.
 */
package com.lanvaren.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class FolderPhotosFragment extends Fragment 
{
	/**
	 * The current grid cursor. reloadPhotos replaces it and onDestroyView closes it.
	 */
	Cursor photoCursor;
	GalleryAdapter adapter;
	/**
	 * Name of the SharedPreferences file that onResume reads for the column count.
	 */
	String prefsName = "setting_data";
	/**
	 * Bucket display name taken from the arguments. It serves as the query filter, the title text
	 * and the shortcut label.
	 */
	String folderName;
	GridView gridView;

	private void createShortcut(String folderName, int imageResId, Bitmap b) {

		// The shortcut reopens this folder in FolderShortcutActivity, which receives the name
		// under the same folder_name key.
		Intent shortcutIntent = new Intent( getActivity().getApplicationContext(), FolderShortcutActivity.class);
		shortcutIntent.putExtra("folder_name", folderName);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, folderName);
		// Picks the icon. With no bitmap, or one within 256 by 256, the launcher gets the
		// imageResId resource. A larger bitmap is scaled to exactly 256 by 256 and sent as the
		// icon itself; makeLetterIcon's 522 by 522 output takes this scaled path.
		if (b != null) {
			int sizeInDp = 256;
			boolean validRes = false;
			if (b != null) {
				if (b.getWidth() <= sizeInDp && b.getHeight() <= sizeInDp) {
					validRes = true;
				}
			}

			if (validRes) {
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity().getApplicationContext(), imageResId));
			} else {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Bitmap icon = Bitmap.createScaledBitmap(b, sizeInDp, sizeInDp, true);
				icon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
			}
		} else {
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getActivity().getApplicationContext(), imageResId));
		}
		// Sends the legacy install-shortcut broadcast. The toast below is shown right after
		// sending, with no reply from the launcher.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getActivity().getApplicationContext().sendBroadcast(intent);


		View toastLayout = LayoutInflater.from(getActivity()).inflate(R.layout.toast_custom,(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		TextView text = (TextView) toastLayout.findViewById(R.id.text);
		text.setText(folderName+" Shortcut is added to home screen.");
		Toast t = new Toast(getActivity().getApplicationContext());
		t.setGravity(Gravity.CENTER, 0, 0);
		t.setDuration(Toast.LENGTH_SHORT);
		t.setMargin(0, 0);
		t.setView(toastLayout);
		t.show();
	}

	public int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = (int) (dp * displayMetrics.density + 0.5);
		return px;
	}

	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight)
	{
		// Starts at 2, so even an image already within the requested size decodes at half
		// resolution.
		int inSampleSize = 2;
		final int width = options.outWidth;
		final int height = options.outHeight;
		if (height > reqHeight || width > reqWidth)
		{
			// Uses the ratio along the smaller side. For example, 4000 by 3000 against 512 by 512
			// gives round(3000 / 512) = round(5.86) = 6. A ratio under 0.5 rounds to 0, which
			// BitmapFactory treats like 1.
			if (width > height) 
			{
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} 
			else 
			{
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	public Bitmap makeLetterIcon(Context context, Bitmap b)
	{
		// Center-crops to 462 by 462 first, so the letter size below is drawn against a fixed
		// canvas.
		b = cropToSquare(b);
		
		String firstLetter = "";
		// Uses the first character of folderName. An empty name throws here; the shortcut click
		// handler catches it and creates the shortcut with the resource icon instead.
		firstLetter += folderName.charAt(0);
		firstLetter = firstLetter.toUpperCase();
		// getConfig can return null, so ARGB_8888 is the fallback that gives copy a valid config.
		Bitmap.Config bitmapConfig = b.getConfig();
		if(bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// The copy is mutable, which the Canvas below needs in order to draw on it.
		b = b.copy(bitmapConfig, true);
		
		String font_path = "fonts/acme.ttf";
		Typeface tf = Typeface.createFromAsset(context.getAssets(), font_path);
		Canvas canvas = new Canvas(b);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE); // Text Color
		paint.setTypeface(tf);
		// Text size is 20 dp converted to pixels and then multiplied by 7. At density 3 that is 60
		// px times 7 = 420 px, close to the 462 px square.
		paint.setTextSize(dpToPx(20)*7 );
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		Rect bounds = new Rect();
		
		paint.getTextBounds(firstLetter, 0, firstLetter.length(), bounds);
		// Centers by the measured glyph bounds. x is half the spare width, and y is the baseline
		// that centers the glyph height: a 200 px tall letter gives y = (462 + 200) / 2 = 331.
		int x = (b.getWidth() - bounds.width())/2;
		int y = (b.getHeight() + bounds.height())/2;
		// A translucent dark layer covers the image. It is drawn before the letter so the letter
		// stays pure white.
		canvas.drawColor(Color.parseColor("#2E000000"));
		canvas.drawText(firstLetter, x, y, paint);
		// Final size is 462 plus 30 on each side, so 522 by 522.
		return addWhiteBorder(roundCorners(b, 60), 30);
	}
	

	
	public Bitmap cropToSquare(Bitmap b)
	{
		// Option 0 leaves the source bitmap unrecycled.
		Bitmap croppedBitmap = ThumbnailUtils.extractThumbnail(b, 154*3, 154*3, 0);
		return croppedBitmap;
	}
	Bitmap addWhiteBorder(Bitmap bmp, int borderSize) {
		
		// The canvas grows by borderSize on every side, so 462 with a border of 30 becomes 522.
		Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
		Canvas canvas = new Canvas(bmpWithBorder);
		// Filled white before drawing, so transparent pixels of the source, such as the rounded
		// corners, show as white.
		canvas.drawColor(Color.parseColor("#FFFFFF"));
		canvas.drawBitmap(bmp, borderSize, borderSize, null);
		return bmpWithBorder;
	}
	public Bitmap decodeSampledBitmap(String imgUri,
			int reqWidth, int reqHeight) 
	{

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options without allocating pixels. The
		// second pass decodes using the chosen sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgUri, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(imgUri, options);

	}

	/**
	 * Re-runs the folder query and hands the new cursor to the adapter. The old cursor returned by
	 * swapCursor is closed.
	 */
	public void reloadPhotos()
	{
		String selection =  MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
		String[] selectionArgs = { folderName };
		Cursor currentFolderCursor = getActivity().getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED+ " DESC");

		Cursor oldCursor = adapter.swapCursor(currentFolderCursor);
		if (oldCursor != null)
			oldCursor.close();
		// Keeps photoCursor in step with the adapter, so the title count and the shortcut button
		// read the new query.
		photoCursor = currentFolderCursor;
		updateActionBar(getActivity());
	}

	public void updateActionBar(Activity a)
	{
		// The MainActivity branch shows the photoCursor count. The FolderShortcutActivity fallback
		// uses adapter.getCount instead.
		try
		{
			((MainActivity) a).titleView.setText(folderName + " (" + photoCursor.getCount() + ")");
			((MainActivity) getActivity()).backButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.0f)).start();
			((MainActivity) getActivity()).exitButton.hide();
		}
		catch(Exception e)
		{
			try
			{
				((FolderShortcutActivity) a).titleView.setText(folderName + " (" + adapter.getCount()+ ")");
			}
			catch(Exception e1)
			{
				e1.printStackTrace();
			}

		}
	}
	public void setSelectionMode(boolean mode)
	{
		adapter.setSelectionMode(mode);
		// invalidateViews redraws the visible cells so they pick up the new mode at once.
		gridView.invalidateViews();
		// Resets the title to a zero selection count; the selection listener updates it as items
		// are picked.
		try
		{
			((MainActivity) getActivity()).titleView.setText("Selected (" + 0 + ")");
		}
		catch(Exception e)
		{
			try
			{
				((FolderShortcutActivity) getActivity()).titleView.setText("Selected (" + 0 + ")");
			}
			catch(Exception e1)
			{
				e.printStackTrace();
			}

		}
	}

	public Bitmap roundCorners(Bitmap bmp, int radius)
	{
		// Uses an ARGB_8888 target so the cut-away corners can be transparent.
		Bitmap sbmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(sbmp);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = radius;

		paint.setAntiAlias(true);
		// Clears the target to fully transparent before the mask is drawn.
		c.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The rounded rectangle acts as a mask; only its coverage matters, not its color.
		c.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask was drawn, so everything outside the
		// rounded shape stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(bmp, rect, rect, paint);

		return sbmp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View customView = inflater.inflate(R.layout.custom_gallery_fragment, container, false);
		gridView = (GridView) customView.findViewById(R.id.gallery_grid);
		// Requires the folder_name argument; a fragment created without arguments fails here.
		folderName = getArguments().getString("folder_name");
		String selection =  MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
		String[] selectionArgs = { folderName };
		try
		{

			//Query external storage
			photoCursor = getActivity().getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED+ " DESC");
			// The adapter is built only inside this try, so a failed query leaves adapter unset.
			adapter = new GalleryAdapter(getActivity(), photoCursor);

			// Sets up the MainActivity toolbar. With FolderShortcutActivity as host, the first
			// cast throws and this whole block is skipped without a message.
			try
			{
				((MainActivity) getActivity()).resetToMainView();
				((MainActivity) getActivity()).titleView.setText(folderName + " (" + photoCursor.getCount() + ")");
				((MainActivity) getActivity()).backButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator(1.0f)).start();
				((MainActivity) getActivity()).shortcutFolderButton.setVisibility(View.VISIBLE);
				((MainActivity) getActivity()).settingButton.setVisibility(View.GONE);
				((MainActivity) getActivity()).backButton.setVisibility(View.VISIBLE);
				((MainActivity) getActivity()).exitButton.hide();
				((MainActivity) getActivity()).shortcutFolderButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Uses the first row, the most recently added image, as the icon source.
						photoCursor.moveToFirst();
						final Uri imageUri = Uri.parse(photoCursor.getString(photoCursor.getColumnIndex(MediaStore.Images.Media.DATA)));
						try
						{
							// Decodes the file path at reduced size before makeLetterIcon crops it
							// to 462 px.
							Bitmap b = decodeSampledBitmap(imageUri.getPath(), 512, 512);
							createShortcut(folderName, R.drawable.no_image, makeLetterIcon(getActivity(), b));
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
							// Any failure while decoding or drawing still creates a shortcut,
							// using the resource icon.
							createShortcut(folderName, R.drawable.no_image, null);
						}

					}

				});
			}
			catch(Exception e)
			{

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Intent intent = new Intent(getActivity(), ViewImageActivity.class);
				// Passes the grid position along with a source tag and the folder name. The
				// position indexes the newest-added-first order used here.
				intent.putExtra("position", position);
				intent.putExtra("from", "FolderPhotosFragment");
				intent.putExtra("folder_name", folderName);
				getActivity().startActivity(intent);
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			//Enter selection mode and select the pressed item
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// A 50 ms vibration marks the start of selection mode.
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);

				try
				{
					((MainActivity) getActivity()).folderSelectionMode = true;
					((MainActivity) getActivity()).shortcutFolderButton.setVisibility(View.GONE);
					setSelectionMode(true);
					//Automatically select the pressed item
					ImageView img = (ImageView) view.findViewById(R.id.select_image);
					// Simulates a tap on the cell's select control so the pressed image counts as
					// the first selection.
					img.performClick();
					((MainActivity) getActivity()).deleteButton.setVisibility(View.VISIBLE);
					((MainActivity) getActivity()).shareButton.setVisibility(View.VISIBLE);
				}
				catch(Exception e)
				{
					// Repeats the same steps for FolderShortcutActivity, whose controls have
					// different names.
					try
					{
						((FolderShortcutActivity) getActivity()).selectionMode = true;
						((FolderShortcutActivity) getActivity()).settingButton.setVisibility(View.GONE);
						setSelectionMode(true);
						//Automatically select the pressed item
						ImageView img = (ImageView) view.findViewById(R.id.select_image);
						img.performClick();
						((FolderShortcutActivity) getActivity()).deleteMultipleButton.setVisibility(View.VISIBLE);
						((FolderShortcutActivity) getActivity()).shareMultipleButton.setVisibility(View.VISIBLE);
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
					}
				}


				View toastLayout = LayoutInflater.from(getActivity()).inflate(R.layout.toast_custom,(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
				TextView text = (TextView) toastLayout.findViewById(R.id.text);
				text.setText("Select Multiple Images!");

				Toast t = new Toast(getActivity().getApplicationContext());
				t.setGravity(Gravity.CENTER, 0, 0);
				t.setDuration(Toast.LENGTH_SHORT);

				t.setMargin(0, 0);
				t.setView(toastLayout);
				t.show();
				// Returning true consumes the long press, so the item click does not also open the
				// image.
				return true;
			}

		});

		// Each selection change rewrites the host title with the current count, using the same
		// two-host fallback.
		adapter.setSelectionListener(new GalleryAdapter.SelectionListener()
		{
			@Override
			public void onSelectionChanged(int selectedPhotos)
			{
				try
				{
					((MainActivity) getActivity()).titleView.setText("Selected (" + selectedPhotos + ")");
				}
				catch(Exception e)
				{
					try
					{
						((FolderShortcutActivity) getActivity()).titleView.setText("Selected (" + selectedPhotos + ")");
					}
					catch(Exception e1)
					{
						e.printStackTrace();
					}

				}
			}
		});
		return customView;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Column count comes from the noOfColumns preference, default 3. It is applied on every
		// resume, so a change made elsewhere shows on return.
		SharedPreferences prefs = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		gridView.setNumColumns(prefs.getInt("noOfColumns", 3));
		// Only the row count is used, so this check query asks for just two columns.
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
		ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?", new String[] { folderName }, MediaStore.Images.Media.DATE_ADDED+ " DESC");
		// The reload happens only when the row count changed. An edit that keeps the count the
		// same is not picked up.
		int count = cursor.getCount();
		cursor.close();
		if (count != adapter.getCount())
		{
			reloadPhotos();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Releases the grid cursor along with the view; onCreateView makes a new one if it runs
		// again.
		if (photoCursor != null)
			photoCursor.close();
	}
}
