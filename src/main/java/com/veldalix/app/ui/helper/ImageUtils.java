/*
 * Turns picked content URIs into usable images: a downscaled bitmap, a cache-file copy wrapped as
 * a Retrofit TypedFile for upload, or a saved profile JPEG. getThumbnail reads the stream twice,
 * first for dimensions only, then to decode with a power-of-two sample size.
 */
package com.veldalix.app.ui.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.mime.TypedFile;

public class ImageUtils {

	private static final String PROFILE_PICTURE_NAME = "profile.jpg";

	public static Bitmap getThumbnail(final Context context, Uri originUri, final int maxSize) throws FileNotFoundException, IOException {
		
		InputStream input = null;
		try {
			input = context.getContentResolver().openInputStream(originUri);
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;
			onlyBoundsOptions.inDither = true;//optional
			onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			if (input != null) input.close();
			
			// BitmapFactory reports -1 dimensions when the stream could not be decoded as an
			// image, so null is returned.
			if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) return null;
			
			int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
			
			// Integer division, then floored to its highest power of two: a 3000 px long side with
			// maxSize 1000 gives 3, hence sample size 2 and a 1500 px decode.
			double ratio = (originalSize > maxSize) ? (originalSize / maxSize) : 1.0;
			
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
			bitmapOptions.inDither = true;//optional
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			input = context.getContentResolver().openInputStream(originUri);
			return BitmapFactory.decodeStream(input, null, bitmapOptions);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(input != null)input.close();
		}
		return null;
	}

	private static int getPowerOfTwoForSampleRatio(double ratio){
		int k = Integer.highestOneBit((int)Math.floor(ratio));
		// A floor of 0 has no set bit, so the sample size falls back to 1.
		if(k==0) return 1;
		else return k;
	}

	public static TypedFile buildTypedFile(Context context, Uri origin) {
		TypedFile file = null;
		ContentResolver cr = context.getContentResolver();
		ParcelFileDescriptor pfd;
		try {
			pfd = cr.openFileDescriptor(origin, "r");
			FileInputStream in = new FileInputStream(pfd.getFileDescriptor());

			// A new uniquely named file is created in the cache directory per call; an IOException
			// before the TypedFile is built leaves the result null.
			File cacheFile = File.createTempFile("prefix", "extension", context.getCacheDir());
			FileOutputStream out = new FileOutputStream(cacheFile);
			cacheFile.setWritable(true);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// The MIME type comes from the resolver for the source URI, not from the temp file.
			file = new TypedFile(cr.getType(origin), cacheFile);
			out.close();
			in.close();
			pfd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	private static File getPictureFile(Context context) {
		return new File(context.getFilesDir() + "/" + PROFILE_PICTURE_NAME);
	}

	/**
	 * Overwrites profile.jpg in the private files directory on each call, at JPEG quality 90.
	 */
	public static File saveProfilePictureTemp(Context context, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(getPictureFile(context));
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		return getPictureFile(context);
	}
}
