/*
 * Stores avatars in numbered slots. Each slot keeps the avatar's save string in the activity's
 * private preferences under "avatarSaveSlot" plus the number, and a PNG preview with the same name
 * in the files directory. A slot counts as used only when its PNG exists, so a slot written by
 * saveToSlotNoimage alone is reported unused and loadSlot skips it. The two-argument constructor
 * leaves the avatar null until setAvatar is called; saveToSlot and loadSlot return early while it
 * is null.
 */
package net.welnevel.avatars.appmain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

public class AvatarSaveHandler {
	
private Avatar mAvatar;
private Context mContext;
private Activity mActivity;

	public AvatarSaveHandler(Avatar a, Context c, Activity act) {
		mAvatar = a;
		mContext = c;
		mActivity = act;
	}
	
	public AvatarSaveHandler(Context c, Activity act) {
		mContext = c;
		mActivity = act;
	}
	
	public void saveToSlotNoimage(int slot) {
		String save = mAvatar.getAvatarSaveString();
		SharedPreferences file = mActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = file.edit();
		edit.putString("avatarSaveSlot" + slot, save);
		edit.commit();
	}

	public void clearAllSlots() {
		// Covers slots 0 through 11 only; higher slot numbers are left in place.
		for (int k = 0; k < 12; k++) {
			if (slotisUsed(k)) clearSlot(k);
		}
	}
	
	/**
	 * commit writes the preferences before returning, and the preview PNG is deleted so slotisUsed
	 * reports the slot free.
	 */
	public void clearSlot(int slot) {
		SharedPreferences file = mActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = file.edit();
		edit.remove("avatarSaveSlot" + slot);
		edit.commit();
		
		String imagePath= mContext.getFilesDir() + "/avatarSaveSlot" + slot + ".png";
		File image = new File(imagePath);
		image.delete();
	}
	
	
	/**
	 * The string is saved first, then the preview image, whose file is what marks the slot as
	 * used.
	 */
	public void saveToSlot(int slot) {
		if (mAvatar == null) return;
		saveToSlotNoimage(slot);
		String imagePath = mContext.getFilesDir() + "/avatarSaveSlot" + slot + ".png";
		mAvatar.saveImage(Uri.fromFile(new File(imagePath)));
	}
	
	public void loadSlot(int slot) {
		if (mAvatar == null) return;
		if (slotisUsed(slot) == false) return;
		SharedPreferences file = mActivity.getPreferences(Context.MODE_PRIVATE);
		String save = file.getString("avatarSaveSlot" + slot, "");
		// A used slot whose preference string is missing or empty leaves the avatar unchanged.
		if (!save.equals("")) {
		mAvatar.loadFromString(save);
		}
	}
	
	public boolean slotisUsed(int slot) {
		String imagePath= mContext.getFilesDir() + "/avatarSaveSlot" + slot + ".png";
	    File image = new File(imagePath);
        if(image.exists()){
            return true;
        }
		return false;
	}
	
	public Bitmap getSlotImage(int slot) {
		String imagePath= mContext.getFilesDir() + "/avatarSaveSlot" + slot + ".png";
	    File image = new File(imagePath);
        if(image.exists()){
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Turning off density scaling decodes the preview at its stored pixel size.
            bmOptions.inScaled = false;
            return BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);
        }
		return null;
	}
	
	public void loadSlotImage(int slot, ImageView view) {
		if (slotisUsed(slot) == false) return;
		view.setImageBitmap(getSlotImage(slot));
		view.invalidate();
	}
	
	public void setAvatar(Avatar a) {
		mAvatar = a;
	}
}
