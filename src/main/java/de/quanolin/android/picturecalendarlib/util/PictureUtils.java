/*
 * Helpers that turn image sources into Bitmaps sized for display: file paths, content URIs, app
 * resources, contact photos, image folders, text and views. Decoding uses two passes. The first
 * reads only the bounds, calculateInSampleSize then picks a power-of-two downscale, and the second
 * does the real decode. listImages supplies the sorted file list that getImageFromFolder and
 * getImagesFromFolder index into. getCollage builds on the file decoder, and
 * getCorrectlyOrientedImage combines getPath, the sample size and rotate.
 */
package de.quanolin.android.picturecalendarlib.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public final class PictureUtils {

	private static final String TAG = "PictureUtils";

	private PictureUtils() {
	}

	public static String getPath(Context context, Uri uri) {
		// File URIs carry their path directly. Any other URI is asked for the MediaStore DATA
		// column of its first row, and the result is null when there is no cursor or no row.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/** @param size the text size in sp */
	public static Bitmap getFontBitmap(Context context, String text, int color, float size, boolean bold, Typeface typeface, boolean antialias) {
		Paint paint = new Paint();
		paint.setAntiAlias(antialias);
		paint.setSubpixelText(true);
		paint.setColor(color);
		// Converts sp to pixels, so the text follows the user's font scale; for example, 12 sp at
		// density 2 and scale 1 gives 24 px.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics()));
		if (typeface != null) {
			paint.setTypeface(typeface);
		}
		paint.setFakeBoldText(bold);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Each side is at least 1 because Bitmap.createBitmap rejects a size of zero, which an
		// empty text would give.
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
		int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// ascent is negative, so placing the baseline at -ascent puts the top of the tallest
		// glyphs on the bitmap's top edge.
		new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
		return bitmap;
	}

	public static Bitmap getViewBitmap(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/** @param reqWidth the width wanted, in dp of the given density */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, float density) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Converts dp to pixels before choosing the sample size; for example, 100 dp at density 2
		// asks for at least 200 px.
		options.inSampleSize = calculateInSampleSize(options, Math.round(reqWidth * density), Math.round(reqHeight * density));
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** @param width the width wanted, in dp of the given density */
	public static Bitmap loadContactPhoto(Context context, long contactId, int width, int height, float density) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
		if (input == null) {
			return null;
		}
		try {
			// The photo is copied into memory because each of the two decode passes needs the data
			// from the start.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) > 0) {
				bytes.write(buffer, 0, read);
			}
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = calculateInSampleSize(options, Math.round(width * density), Math.round(height * density));
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			Log.e(TAG, "Error reading contact photo: " + e.getMessage());
			return null;
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				Log.w(TAG, "Error closing contact photo: " + e.getMessage());
			}
		}
	}

	public static String getImageFromFolder(Context context, String folder, int index) {
		File[] images = listImages(folder);
		if (images.length == 0) {
			return null;
		}
		// A negative index picks a random image. Otherwise the index wraps, so with 5 images,
		// index 7 gives the third one.
		if (index < 0) {
			index = new Random().nextInt(images.length);
		}
		return images[index % images.length].getAbsolutePath();
	}

	public static ArrayList<Bitmap> getImagesFromFolder(Context context, String folder, int count) {
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		// Half the screen width in pixels; a density of 1 makes the decoder treat it as pixels.
		int size = context.getResources().getDisplayMetrics().widthPixels / 2;
		for (File image : listImages(folder)) {
			// Stops once count bitmaps are decoded. Files that fail to decode don't count toward
			// that number.
			if (bitmaps.size() >= count) {
				break;
			}
			Bitmap bitmap = decodeSampledBitmapFromFile(image.getAbsolutePath(), size, size, 1.0f);
			if (bitmap != null) {
				bitmaps.add(bitmap);
			}
		}
		return bitmaps;
	}

	public static Bitmap getCollage(Context context, String[] paths, int columns) {
		final int tile = 256;
		// Rounds up: 5 paths in 3 columns give 2 rows and a 768 by 512 collage. columns must be
		// positive.
		int rows = (paths.length + columns - 1) / columns;
		// Keeps at least one row, so an empty path list still makes a valid bitmap; nothing is
		// drawn then, and null is returned.
		Bitmap collage = Bitmap.createBitmap(columns * tile, Math.max(rows, 1) * tile, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(collage);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		boolean drawn = false;
		for (int i = 0; i < paths.length; i++) {
			Bitmap picture = decodeSampledBitmapFromFile(paths[i], tile, tile, 1.0f);
			if (picture == null) {
				continue;
			}
			// Takes the centered square of the picture and scales it into its cell; for a 400 by
			// 300 picture, that is the 300 by 300 square starting at x 50.
			int side = Math.min(picture.getWidth(), picture.getHeight());
			int left = (picture.getWidth() - side) / 2;
			int top = (picture.getHeight() - side) / 2;
			int x = (i % columns) * tile;
			int y = (i / columns) * tile;
			canvas.drawBitmap(picture, new Rect(left, top, left + side, top + side), new Rect(x, y, x + tile, y + tile), paint);
			picture.recycle();
			drawn = true;
		}
		return drawn ? collage : null;
	}

	/** @param angle clockwise, in degrees */
	public static Bitmap rotate(Bitmap bitmap, int angle) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** @param maxSize the largest side wanted in pixels, -1 for the full size */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With maxSize at or below 0, the options stay at their defaults and the image decodes at
		// full size.
		if (maxSize > 0) {
			options.inJustDecodeBounds = true;
			// The bounds pass gets its own stream because decoding consumes it; the next
			// openInputStream starts again from the beginning.
			InputStream bounds = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();
			options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
			options.inJustDecodeBounds = false;
		}
		InputStream input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
		input.close();

		String path = getPath(context, uri);
		// EXIF data is read from the file path, so an image with no path, or one that failed to
		// decode, comes back without orientation correction.
		if (bitmap == null || path == null) {
			return bitmap;
		}
		// Only the three rotation values are applied. Mirrored and other orientations fall to the
		// default and return the bitmap unrotated.
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return rotate(bitmap, 90);
		case ExifInterface.ORIENTATION_ROTATE_180:
			return rotate(bitmap, 180);
		case ExifInterface.ORIENTATION_ROTATE_270:
			return rotate(bitmap, 270);
		default:
			return bitmap;
		}
	}

	public static byte[] convertBitmapToByteArray(Context context, Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect here.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		// Doubles the sample size while both halved sides still reach the request. For a 4000 by
		// 3000 image and a 1000 by 1000 request: 2 passes (2000 by 1500), but 4 fails because 750
		// < 1000, so the result is 2.
		while ((options.outWidth / (inSampleSize * 2)) >= reqWidth && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	private static File[] listImages(String folder) {
		File[] files = new File(folder).listFiles();
		// listFiles gives null for a folder that doesn't exist or can't be read; that becomes an
		// empty array.
		if (files == null) {
			return new File[0];
		}
		ArrayList<File> images = new ArrayList<File>();
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
				images.add(file);
			}
		}
		File[] sorted = images.toArray(new File[images.size()]);
		// Sorting fixes the order, so the same index picks the same file on every call while the
		// folder stays unchanged.
		Arrays.sort(sorted);
		return sorted;
	}
}
