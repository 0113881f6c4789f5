/*
 * Checks Avatar and the static Colorable helpers against the placeholder art, with native graphics
 * so pixel reads and JPEG encoding are real. JUnit makes a new instance for each test method, so
 * each test gets its own avatar with unset colours.
 */
package net.welnevel.avatars.appmain;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

	// In the placeholder art: a point of the body (template base colour), one of the marking
	// (template accent colour) and a transparent corner.
	private static final int BODY_X = 120, BODY_Y = 100, MARK_X = 120, MARK_Y = 250;

	private final Context context = RuntimeEnvironment.getApplication();
	private final Avatar avatar = new Avatar(context);

	@Test
	public void imageIsTheArtInTheAvatarsColours() {
		Bitmap image = avatar.getBitmap();
		// Unset own colours with no parent resolve to the display defaults.
		assertEquals(Colorable.mDefaultDisplayBaseColor, image.getPixel(BODY_X, BODY_Y));
		assertEquals(Colorable.mDefaultDisplayAccentColor, image.getPixel(MARK_X, MARK_Y));
		// A fully transparent pixel reads as 0.
		assertEquals(0, image.getPixel(0, 0));

		avatar.setBaseColor(0xFF804020);
		// getBitmap returns the image built by the last update, so update runs before the pixel is
		// read.
		avatar.update();
		assertEquals(0xFF804020, avatar.getBitmap().getPixel(BODY_X, BODY_Y));
	}

	@Test
	public void portraitIsASquareFromTheTop() {
		Bitmap full = avatar.getBitmap();
		Bitmap portrait = avatar.getPortrait();
		assertEquals(full.getWidth(), portrait.getWidth());
		assertEquals(full.getWidth(), portrait.getHeight());
		// The x offset is (width - side) / 2, which is 0 when the art is at least as tall as it is
		// wide, so the portrait is the top square.
		assertTrue(portrait.sameAs(Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getWidth())));
	}

	@Test
	public void jpegExportDrawsTheWatermarkOnACopyOnly() throws Exception {
		Bitmap before = avatar.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		avatar.setExportBitmap(avatar.getBitmap());
		File plain = new File(context.getCacheDir(), "plain.jpg");
		File marked = new File(context.getCacheDir(), "marked.jpg");
		avatar.exportJPGImage(Uri.fromFile(plain), false);
		avatar.exportJPGImage(Uri.fromFile(marked), true);

		Bitmap plainImage = BitmapFactory.decodeFile(plain.getPath());
		assertEquals(before.getWidth(), plainImage.getWidth());
		// OR-ing with 0x0F0F0F allows JPEG error of up to 15 per channel: 0xFFF5F8FA becomes
		// 0xFFFFFFFF. The transparent corner turns white because the image is drawn over white.
		assertEquals(Color.WHITE, plainImage.getPixel(0, 0) | 0x0F0F0F);
		assertFalse(plainImage.sameAs(BitmapFactory.decodeFile(marked.getPath())));
		// The watermark goes onto the new canvas bitmap, so the avatar's own bitmap still matches
		// the copy taken before.
		assertTrue(avatar.getBitmap().sameAs(before));
	}

	@Test
	public void saveStringRoundTripRestoresColoursAndImage() {
		avatar.setBaseColor(0xFF112233);
		avatar.update();
		Avatar loaded = new Avatar(context);
		loaded.loadFromString(avatar.getAvatarSaveString());
		assertEquals(0xFF112233, loaded.getBaseColor());
		// The accent was never set, so it is saved as 0 and loads back as the display default.
		assertEquals(Colorable.mDefaultDisplayAccentColor, loaded.getAccentColor());
		assertTrue(loaded.getBitmap().sameAs(avatar.getBitmap()));
	}

	@Test
	public void coloursFallBackToParentThenDisplayDefault() {
		Avatar parent = new Avatar(context);
		assertEquals(Colorable.mDefaultDisplayBaseColor, avatar.getBaseColor());
		avatar.setParent(parent);
		parent.setBaseColor(0xFF010203);
		parent.setAccentColor(0xFF040506);
		assertEquals(0xFF010203, avatar.getBaseColor());
		assertEquals(0xFF040506, avatar.getAccentColor());

		avatar.setBaseColor(0xFF0A0B0C);
		avatar.setAccentColor(0xFF0D0E0F);
		assertEquals(0xFF0A0B0C, avatar.getBaseColor());
		assertEquals(0xFF0D0E0F, avatar.getAccentColor());

		// Picking the parent's colour clears the own one, so later parent changes show.
		avatar.setBaseColor(0xFF010203);
		avatar.setAccentColor(0xFF040506);
		parent.setBaseColor(0xFF999999);
		parent.setAccentColor(0xFF888888);
		// Setting the parent's colour stored nothing of the avatar's own, so it now follows the
		// parent.
		assertEquals(0xFF999999, avatar.getBaseColor());
		assertEquals(0xFF888888, avatar.getAccentColor());
	}

	@Test
	public void pointsNeedAnOwnColour() {
		Point p = new Point(1, 2);
		avatar.setBasePoint(p);
		avatar.setAccentPoint(p);
		// Without an own colour, points are not stored, and the display default points come back.
		assertEquals(Colorable.mDefaultDisplayBasePoint, avatar.getBasePoint());
		assertEquals(Colorable.mDefaultDisplayAccentPoint, avatar.getAccentPoint());

		avatar.setBaseColor(0xFF123456);
		avatar.setAccentColor(0xFF654321);
		assertNull(avatar.getBasePoint());
		assertNull(avatar.getAccentPoint());
		avatar.setBasePoint(p);
		avatar.setAccentPoint(p);
		assertSame(p, avatar.getBasePoint());
		assertSame(p, avatar.getAccentPoint());

		Avatar parent = new Avatar(context);
		avatar.clearBaseColor();
		avatar.setParent(parent);
		// Clearing the own base makes the base point fall back, while the accent keeps its own
		// colour and its point.
		assertEquals(Colorable.mDefaultDisplayBasePoint, avatar.getBasePoint());
		assertSame(p, avatar.getAccentPoint());
	}

	@Test
	public void replaceColorExactFuzzyMonoAndSkippedPixels() {
		// The pixels are exact red and green, darker red and green (0xAA), white, transparent and
		// blue.
		int[] pixels = {Color.RED, Color.GREEN, 0xFFAA0000, 0xFF00AA00, Color.WHITE, 0, Color.BLUE};
		Bitmap src = Bitmap.createBitmap(pixels, pixels.length, 1, Bitmap.Config.ARGB_8888);

		Bitmap out = Colorable.replaceColor(src, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN);
		assertEquals(Color.YELLOW, out.getPixel(0, 0));
		assertEquals(Color.CYAN, out.getPixel(1, 0));
		// Fuzzy matches keep the target hue with the darker brightness.
		float[] hsv = new float[3];
		Color.colorToHSV(out.getPixel(2, 0), hsv);
		// Yellow has hue 60; the value is the darker brightness, 0xAA / 255, about 0.667.
		assertEquals(60f, hsv[0], 1f);
		assertEquals(0xAA / 255f, hsv[2], 0.01f);
		Color.colorToHSV(out.getPixel(3, 0), hsv);
		// The darker green takes cyan's hue, 180.
		assertEquals(180f, hsv[0], 1f);
		assertEquals(Color.WHITE, out.getPixel(4, 0));
		assertEquals(0, out.getPixel(5, 0));
		assertEquals(Color.BLUE, out.getPixel(6, 0));

		Bitmap mono = Colorable.replaceColor(src, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, true);
		assertEquals(Color.YELLOW, mono.getPixel(0, 0));
		// With the extra true argument, exact matches are still replaced but the darker red stays
		// unchanged.
		assertEquals(0xFFAA0000, mono.getPixel(2, 0));
		assertNull(Colorable.replaceColor(null, 0, 0, 0, 0));
	}

	@Test
	public void resizeKeepsRatioAndIgnoresNonPositiveBounds() {
		Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		// 400x200 scaled to fit 100x100 uses factor 0.25, giving 100x50.
		Bitmap small = Colorable.resize(wide, 100, 100);
		assertEquals(100, small.getWidth());
		assertEquals(50, small.getHeight());
		Bitmap tall = Colorable.resize(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888), 100, 100);
		assertEquals(50, tall.getWidth());
		assertEquals(100, tall.getHeight());
		// A non-positive bound returns the same instance, not a copy.
		assertSame(wide, Colorable.resize(wide, 0, 100));
		assertSame(wide, Colorable.resize(wide, 100, -1));
		assertNull(Colorable.resize(null, 100, 100));
	}

	@Test
	public void containsAccentColorLooksForTheTemplateAccent() {
		// The answer follows the rebuilt image: the same avatar gives false before and true after
		// its accent is set to green and update runs.
		assertFalse(avatar.containsAccentColor());
		avatar.setAccentColor(Color.GREEN);
		avatar.update();
		assertTrue(avatar.containsAccentColor());
	}
}
