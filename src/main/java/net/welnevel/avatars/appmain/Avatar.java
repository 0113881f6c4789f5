package net.welnevel.avatars.appmain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The avatar the app creates: its placeholder art recoloured from the template colours to the
 * avatar's own. The save string holds the own base and accent colours, 0 meaning unset.
 */
public class Avatar extends Colorable {

	public boolean withWaterMark = true;
	private final Context mContext;
	private final Bitmap mArt;
	private Bitmap mBitmap;
	private Bitmap mPortrait;
	private Bitmap mExportBitmap;

	public Avatar(Context c) {
		mContext = c;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		mArt = BitmapFactory.decodeResource(c.getResources(), R.drawable.avatar_art, options);
		update();
	}

	@Override
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * The head: a square from the top of the full image.
	 */
	public Bitmap getPortrait() {
		return mPortrait;
	}

	@Override
	public void update() {
		Bitmap full = replaceColor(mArt, mDefaultBaseColor, getBaseColor(), mDefaultAccentColor, getAccentColor());
		int side = Math.min(full.getWidth(), full.getHeight());
		mPortrait = Bitmap.createBitmap(full, (full.getWidth() - side) / 2, 0, side, side);
		mBitmap = full;
	}

	/**
	 * Builds the images on a background thread, then runs done on the main thread.
	 */
	public void generateImageinBackground(final Runnable done) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				update();
				new Handler(Looper.getMainLooper()).post(done);
			}
		}).start();
	}

	public void setExportBitmap(Bitmap b) {
		mExportBitmap = b;
	}

	/**
	 * Writes the export bitmap as JPEG on white. The watermark, the app's name, goes on that copy
	 * only.
	 */
	public void exportJPGImage(Uri uri, boolean withWatermark) {
		Bitmap image = Bitmap.createBitmap(mExportBitmap.getWidth(), mExportBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mExportBitmap, 0, 0, null);
		if (withWatermark) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.argb(160, 0, 0, 0));
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(image.getWidth() / 10f);
			canvas.drawText(mContext.getString(R.string.app_name), image.getWidth() / 2f, image.getHeight() / 2f, paint);
		}
		write(image, Bitmap.CompressFormat.JPEG, uri);
	}

	public void saveImage(Uri uri) {
		write(mBitmap, Bitmap.CompressFormat.PNG, uri);
	}

	private void write(Bitmap image, Bitmap.CompressFormat format, Uri uri) {
		try (OutputStream out = mContext.getContentResolver().openOutputStream(uri)) {
			image.compress(format, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAvatarSaveString() {
		return mBaseColor + ";" + mAccentColor;
	}

	public void loadFromString(String save) {
		String[] colors = save.split(";");
		clearBaseColor();
		clearAccentColor();
		mBaseColor = Integer.parseInt(colors[0]);
		mAccentColor = Integer.parseInt(colors[1]);
		update();
	}
}
