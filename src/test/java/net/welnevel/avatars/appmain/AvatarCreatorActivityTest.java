/*
 * Drives AvatarCreatorActivity under Robolectric with native graphics. Each test builds a fresh
 * activity, opens the export dialog through the export view and presses dialog buttons, idling the
 * main looper so work posted there can run. Shared or saved bytes are compared byte for byte with
 * what a separate Avatar writes from the same bitmap through exportJPGImage, so a wrong source
 * image or watermark choice shows as a mismatch. Static state in UnityAds, FileProvider and
 * Billing outlives a single test, so it is reset around each one.
 */
package net.welnevel.avatars.appmain;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import appstore.Billing;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarCreatorActivityTest {

	private ActivityController<AvatarCreatorActivity> controller;
	private AvatarCreatorActivity activity;
	private AlertDialog dialog;

	@Before
	public void start() throws Exception {
		// UnityAds holds its listeners, ready placements and initialisation in static fields;
		// without this a listener added by an earlier test's activity would still receive finish
		// callbacks here.
		UnityAds.reset();
		// FileProvider keeps each authority's paths in a static cache, here from an earlier
		// test's files directory.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so reflection must open it; get(null) reads the static
		// value.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// setup() runs the activity through create, start and resume, so onCreate has already
		// loaded slot 0 and set the shown image.
		controller = Robolectric.buildActivity(AvatarCreatorActivity.class).setup();
		activity = controller.get();
		// Something to share with, as a phone has.
		ComponentName receiver = new ComponentName("org.example.viewer", "org.example.viewer.Receive");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(receiver);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(receiver, filter);
	}

	@After
	public void noPurchase() {
		// Billing's owned set is static, so a purchase recorded by one test would otherwise carry
		// into every later test.
		Billing.setOwned(PurchasesController.NO_ADS, false);
	}

	private void openExportDialog() throws InterruptedException {
		activity.findViewById(R.id.export).performClick();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ImageView full = dialog.findViewById(R.id.fullAvatar);
		// Polls at most 500 times, 10 ms apart, about five seconds in all, until the full preview
		// has a drawable. Sleeping gives any background thread time to finish, and idle() then
		// runs what it posted to the main looper. If the drawable never arrives, the loop just
		// ends and the later asserts fail.
		for (int i = 0; i < 500 && full.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	private void click(int id) {
		dialog.findViewById(id).performClick();
	}

	private void pickNoWatermark() {
		click(R.id.noWatermark);
		// Idling runs callbacks posted to the main looper, such as the answer from UnityAds.load,
		// before the test continues.
		shadowOf(getMainLooper()).idle();
	}

	private void press(int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the button press posted to the main looper before the result is
		// checked.
		shadowOf(getMainLooper()).idle();
	}

	private Bitmap preview(int id) {
		// Assumes the preview holds a BitmapDrawable; any other drawable type fails here with a
		// ClassCastException.
		return ((BitmapDrawable) ((ImageView) dialog.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The shared JPEG, checked to have gone out through the chooser as a content URI. */
	private byte[] sharedExport() throws Exception {
		// getNextStartedActivity removes and returns the oldest started intent, so each call
		// consumes one, and the chooser must be the next intent after a share.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("net.welnevel.avatars", stream.getAuthority());
		// The bytes are read from the files directory; the content URI itself has only had its
		// scheme and authority checked.
		return Files.readAllBytes(new File(activity.getFilesDir(), "exports/MyFurryCharacter.jpg").toPath());
	}

	/** The same export bitmap written by the avatar itself, with or without watermark. */
	private byte[] expectedExport(Bitmap image, boolean withWatermark) throws Exception {
		// A separate Avatar with its own export bitmap leaves the activity's avatar untouched.
		// Encoding the same bitmap with the same flag at the same quality is expected to produce
		// identical JPEG bytes.
		File file = new File(activity.getCacheDir(), "expected.jpg");
		Avatar avatar = new Avatar(activity);
		avatar.setExportBitmap(image);
		avatar.exportJPGImage(Uri.fromFile(file), withWatermark);
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void startShowsAvatarAndExportOpensDialogWithPreviews() throws Exception {
		ImageView shown = activity.findViewById(R.id.avatarImage);
		// sameAs compares size, config and every pixel.
		assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(activity.mAvatar.getBitmap()));

		openExportDialog();
		assertTrue(dialog.isShowing());
		assertTrue(preview(R.id.fullAvatar).sameAs(activity.mAvatar.getBitmap()));
		assertTrue(preview(R.id.portrait).sameAs(activity.mAvatar.getPortrait()));
		assertNotNull(preview(R.id.withWatermark));
		assertNotNull(preview(R.id.noWatermark));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.adverttext).getVisibility());
		// With no purchase recorded, the watermark flag starts true.
		assertTrue(activity.mAvatar.withWaterMark);
	}

	@Test
	public void shareSendsTheWatermarkedFullAvatarOrThePickedPortrait() throws Exception {
		openExportDialog();
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(expectedExport(activity.mAvatar.getBitmap(), true), sharedExport());

		openExportDialog();
		// Tapping the portrait view makes the next share send the portrait bitmap instead of the
		// full image.
		click(R.id.portrait);
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(expectedExport(activity.mAvatar.getPortrait(), true), sharedExport());
	}

	@Test
	public void saveToFileWritesJpegToThePickedUri() throws Exception {
		openExportDialog();
		press(AlertDialog.BUTTON_NEUTRAL);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		// 12756 is the request code that onActivityResult checks before exporting.
		assertEquals(12756, picker.requestCode);

		Uri picked = Uri.parse("content://org.example.documents/picked.jpg");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// After this registration, openOutputStream on the picked URI returns the in-memory
		// stream.
		shadowOf(activity.getContentResolver()).registerOutputStream(picked, written);
		// receiveResult calls onActivityResult with RESULT_OK and the picked URI, and
		// exportJPGImage then writes synchronously. The flag is still true, so the expected bytes
		// carry the watermark.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(expectedExport(activity.mAvatar.getBitmap(), true), written.toByteArray());
	}

	@Test
	public void avatarComesBackAfterRestart() {
		// Concatenation writes each colour as a signed decimal: 0xFF336699 becomes -13408615,
		// which Integer.parseInt reads back to the same int.
		activity.mAvatar.loadFromString((0xFF336699) + ";" + (0xFF993366));
		// pause() runs onPause, which saves to slot 0; the new activity's onCreate loads slot 0
		// again.
		controller.pause().stop().destroy();
		AvatarCreatorActivity restarted = Robolectric.buildActivity(AvatarCreatorActivity.class).setup().get();
		assertEquals(0xFF336699, restarted.mAvatar.getBaseColor());
		assertEquals(0xFF993366, restarted.mAvatar.getAccentColor());
	}

	@Test
	public void noWatermarkLoadsAnAdAndACompletedAdSharesOrSavesWithoutIt() throws Exception {
		openExportDialog();
		click(R.id.noWatermark);
		assertFalse(activity.mAvatar.withWaterMark);
		// The share button stays hidden and the busy animation shows until the posted load answer
		// runs during the idle below.
		assertEquals(View.INVISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.busyanimation).getVisibility());
		shadowOf(getMainLooper()).idle();
		assertTrue(UnityAds.isReady("Rewarded_Android"));
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.busyanimation).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(expectedExport(activity.mAvatar.getBitmap(), false), sharedExport());

		// A second dialog, its option tapped twice: one ad, one save, and no share from the first.
		openExportDialog();
		pickNoWatermark();
		pickNoWatermark();
		press(AlertDialog.BUTTON_NEUTRAL);
		// sharedExport already consumed the first chooser, so any intent started now comes from
		// this second dialog.
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.mAvatar.withWaterMark);
	}

	@Test
	public void skippedOrFailedAdExportsNothing() throws Exception {
		for (UnityAds.FinishState outcome : new UnityAds.FinishState[] {UnityAds.FinishState.SKIPPED, UnityAds.FinishState.ERROR}) {
			// The toast record is cleared each round, so a toast left over from the first outcome
			// cannot satisfy the assert.
			ShadowToast.reset();
			openExportDialog();
			pickNoWatermark();
			// The outcome is set after the load and before the press. The show call uses it once,
			// then resets to COMPLETED.
			UnityAds.setNextFinishState(outcome);
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals(activity.getString(R.string.adload_went_wrong), ShadowToast.getTextOfLatestToast());
			// Null means neither a chooser nor a picker was started.
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void noAdToBeHadKeepsTheWatermark() throws Exception {
		// This is set before the dialog opens. UnityAds.initialize treats an empty ID as failed,
		// and load then reports a load failure.
		activity.unityGameID = "";
		openExportDialog();
		pickNoWatermark();
		assertTrue(activity.mAvatar.withWaterMark);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.noConnection).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void noAdsPurchaseExportsWithoutWatermarkAndWithoutAd() throws Exception {
		Billing.setOwned(PurchasesController.NO_ADS, true);
		openExportDialog();
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.adverttext).getVisibility());
		assertFalse(activity.mAvatar.withWaterMark);
		click(R.id.noWatermark);
		// The placement is not ready because no ad load was made.
		assertFalse(UnityAds.isReady("Rewarded_Android"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(expectedExport(activity.mAvatar.getBitmap(), false), sharedExport());
	}

	@Test
	public void saveHandlerKeepsSlotsAsStringAndImage() {
		Avatar avatar = new Avatar(activity);
		AvatarSaveHandler slots = new AvatarSaveHandler(avatar, activity, activity);
		// An accent of 0 is saved as unset, so the accent colour falls back.
		avatar.loadFromString((0xFF445566) + ";0");
		slots.saveToSlot(3);
		// A second slot gives clearAllSlots something to clear later.
		slots.saveToSlot(11);
		assertTrue(slots.slotisUsed(3));
		assertFalse(slots.slotisUsed(4));
		assertTrue(slots.getSlotImage(3).sameAs(avatar.getBitmap()));
		assertNull(slots.getSlotImage(4));
		ImageView view = new ImageView(activity);
		slots.loadSlotImage(3, view);
		assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(avatar.getBitmap()));

		Avatar other = new Avatar(activity);
		new AvatarSaveHandler(other, activity, activity).loadSlot(3);
		assertEquals(0xFF445566, other.getBaseColor());

		slots.clearSlot(3);
		assertFalse(slots.slotisUsed(3));
		// The preference key itself must be removed, not just reported as unused.
		assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).contains("avatarSaveSlot3"));
		slots.clearAllSlots();
		assertFalse(slots.slotisUsed(11));
		assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).contains("avatarSaveSlot11"));
	}

	@Test
	public void saveHandlerSkipsStringWithoutImageAndMissingAvatar() {
		Avatar avatar = new Avatar(activity);
		avatar.loadFromString((0xFF445566) + ";0");
		new AvatarSaveHandler(avatar, activity, activity).saveToSlotNoimage(5);
		Avatar other = new Avatar(activity);
		new AvatarSaveHandler(other, activity, activity).loadSlot(5);
		// The string was written without an image, and loading it leaves the base at the display
		// default.
		assertEquals(Colorable.mDefaultDisplayBaseColor, other.getBaseColor());

		// The constructor without an avatar is given save and load calls, which must neither throw
		// nor mark the slot used until setAvatar supplies an avatar.
		AvatarSaveHandler empty = new AvatarSaveHandler(activity, activity);
		empty.saveToSlot(6);
		empty.loadSlot(6);
		assertFalse(empty.slotisUsed(6));
		empty.setAvatar(avatar);
		empty.saveToSlot(6);
		assertTrue(empty.slotisUsed(6));
	}
}
