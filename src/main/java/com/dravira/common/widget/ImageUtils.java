package com.dravira.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * helper method class for working with images and bitmaps
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	public static final File createImageFile(String folder, String timeStamp)
			throws IOException {

		File storageDir;

		// The folder is placed under the public DCIM directory and created if missing; a failure
		// of mkdirs shows up as an IOException from createTempFile.
		final String dir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath()
				+ File.separator + folder;

		storageDir = new File(dir);
		storageDir.mkdirs();
		// createTempFile appends random characters after the prefix, so names stay unique even
		// when the timestamp repeats within one second.
		return File.createTempFile(timeStamp, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);
	}

	/**
	 * Creates a new temporary jpg file in the given DCIM sub folder, prefixed
	 * with the current time in the format yyyyMMdd_HHmmss.
	 * 
	 * @param folder
	 * @return file
	 * @throws IOException
	 */
	public static final File createImageFile(String folder) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
				.format(new Date());
		return createImageFile(folder, timeStamp);
	}

	/**
	 * retrieve the most approximate inSampleSize value (powers of 2 only)
	 * 
	 * @param params
	 * @param width
	 * @param height
	 * @return
	 */
	private final static int calculateInSampleSize(
			final BitmapFactory.Options params, final int width,
			final int height) {

		int inSampleSize = 1;

		// Doubles the sample size while both halved dimensions still exceed the target, so the
		// result keeps each side at least the requested size. Example: 4000x3000 to 500x500 gives
		// halves 2000x1500, and the loop stops at 4 (1500/4 = 375 is not above 500), so the decode
		// is 1000x750.
		if (params.outHeight > height || params.outWidth > width) {
			int halfHeight = params.outHeight / 2;
			int halfWidth  = params.outWidth  / 2;

			while (((halfHeight / inSampleSize) > height)
				&& ((halfWidth  / inSampleSize) > width)) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	/**
	 * Decode from resources, and resample the resources due to memory issues with
	 * Android.
	 * 
	 * @param context
	 * @param res
	 * @param resId
	 * @param reqWidth
	 * @param reqHeight
	 * @param dpi: convert dip into pixel
	 * @return bitmap
	 */
	public final static Bitmap decodeSampledBitmapFromResource(final Context context, final Resources res,
			final int resId, final int reqWidth, final int reqHeight, boolean dpi) {
		
		final int rqWidth;
		final int rqHeight;
		
		if (dpi) {
			rqWidth = WidgetUtils.convertDipToPixel(reqWidth, context);
			rqHeight = WidgetUtils.convertDipToPixel(reqHeight, context);
		} else {
			rqWidth = reqWidth;
			rqHeight = reqHeight;
		}
		
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With only bounds decoded, outWidth and outHeight are filled without allocating pixels,
		// giving the sizes calculateInSampleSize needs.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, rqWidth, rqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Returns null if the resource cannot be decoded.
		return BitmapFactory.decodeResource(res, resId, options);
	}
	
	/**
	 * Decode and sample down the bitmap from file.
	 * 
	 * @param context
	 * @param fileName
	 * @param reqWidth
	 * @param reqHeight
	 * @param dpi: convert dip into pixel
	 * @return
	 */
	public final static Bitmap decodeSampledBitmapFromFile(final Context context, final String fileName,
			final int reqWidth, final int reqHeight, boolean dpi) {
		
		final int rqWidth;
		final int rqHeight;
		
		if (dpi) {
			rqWidth = WidgetUtils.convertDipToPixel(reqWidth, context);
			rqHeight = WidgetUtils.convertDipToPixel(reqHeight, context);
		} else {
			rqWidth = reqWidth;
			rqHeight = reqHeight;
		}		
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, bitmapOptions);

		// Calculate inSampleSize
		bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, rqWidth, rqHeight);

		// Decode bitmap with inSampleSize set
		bitmapOptions.inJustDecodeBounds = false;
		// Returns null if the file is missing or not an image.
		return BitmapFactory.decodeFile(fileName, bitmapOptions);		
		
	}
	
	/**
	 * Return a bitmap from the given file name using the most approximate image quality
	 * 
	 * @param fileName
	 * @return
	 */
	public final static Bitmap openFromFile(final String fileName) {
		final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(fileName, bitmapOptions);
	}
	
	
	/**
	 * Resize the bitmap to fit the following dimensions.
	 * 
	 * @param bitmap
	 * @param actualWidth
	 * @param actualHeight
	 * @return bitmap
	 */
	public final static Bitmap resizeToFit(final Bitmap bitmap,
			final float actualWidth, final float actualHeight) {

		int imgWidth;
		int imgHeight;

		imgWidth = bitmap.getWidth();
		imgHeight = bitmap.getHeight();

		double ratio;

		// In portrait, width is matched to actualWidth and height to actualHeight; otherwise the
		// target is swapped, so actualWidth and actualHeight act as the short and long side.
		// Example: 2000x1000 into 400x800 gives ratio max(2000/800, 1000/400) = 2.5, giving
		// 800x400.
		if (imgHeight > imgWidth) {
			ratio = Math.max((imgWidth / actualWidth), (imgHeight / actualHeight));
		} else {
			ratio = Math.max((imgWidth / actualHeight), (imgHeight / actualWidth));
		}

		// Dividing by the larger ratio keeps the aspect and fits both sides inside the box; this
		// can upscale when the image is smaller.
		imgWidth = (int) (imgWidth / ratio);
		imgHeight = (int) (imgHeight / ratio);

		return Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, true);
	}
	
	/**
	 * Convert a bitmap into a byte array
	 * 
	 * @param bitmap
	 * @param bitmapFormat
	 * @return array
	 */
	public final static byte[] toByteArray(final Bitmap bitmap,
			final Bitmap.CompressFormat bitmapFormat) {

		byte[] byteArray = null;
		try {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();

			switch (bitmapFormat) {

			case JPEG:
				// JPEG uses quality 70; any other format falls to JPEG at 30.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
				break;

			case PNG:
				bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, stream);
				break;

			default:
				bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
				break;
			}

			byteArray = stream.toByteArray();
			stream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Returns null if an IOException was caught.
		return byteArray;
	}
}
