/*
 * Lets the user pick a full-body or portrait picture and a watermarked or unwatermarked version of
 * the avatar, then share it or save it to a chosen file. Users without the no-ads purchase must
 * finish a rewarded Unity ad before an unwatermarked export. Picking the unwatermarked option
 * loads an ad and hides Share and Save until the load succeeds or fails; a failure switches back
 * to watermarked. The button that starts the ad is recorded in isSave, and the ad listener runs
 * saveFile or shareFile when the ad completes. Both export paths hand mExportBitmap to the avatar
 * before writing.
 */
package net.welnevel.avatars.appmain;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;

public class AvatarExportDialog{
	
	private final Avatar mAvatar;
	private final AlertDialog mDialog;
	private Bitmap mExportBitmap;
	private final AvatarCreatorActivity mCon;
	/**
	 * True when the no-ads purchase exists; then the watermark starts off, loadAnAd does nothing
	 * and both export buttons go straight to the file step.
	 */
	private boolean mNoAds = false;
	/**
	 * Records which button started the ad, so onUnityAdsFinish knows whether to save or share; it
	 * is set just before the ad is shown.
	 */
	private boolean isSave = false;
	
//unity ads vars
	private String surfacingId = "Rewarded_Android";
	// The one listener for ad events: each ad load replaces it, so an ad's finish exports once.
	private static IUnityAdsListener sAdsListener;

//views
	private final ImageView watermark;
	private final ImageButton noWatermark;
	private final ImageButton fullav;
	private final ImageButton portrait;
	private final ConstraintLayout mView;
	private	ImageButton mLoadingSpinner;

   public AvatarExportDialog(Avatar avatar, AvatarCreatorActivity con){
	this.mCon = con;
	this.mAvatar = avatar;
	
	// setImages runs once the avatar's images are built, filling the image buttons and setting the
	// default export bitmap.
	avatar.generateImageinBackground(new Runnable(){
	 @Override
		public void run(){
		 setImages();
		}
	 });
	
	// Exports start watermarked; only the no-ads purchase or choosing the unwatermarked option
	// clears this.
	avatar.withWaterMark = true;
		
	AlertDialog.Builder builder = new AlertDialog.Builder(con);
	LayoutInflater inflater = con.getLayoutInflater();
	PreferenceManager.getDefaultSharedPreferences(con);
	mNoAds = new PurchasesController(mCon).noAdsPurchased();
	mView = (ConstraintLayout) inflater.inflate(R.layout.avatar_export_dialog, null);
	
	if (mNoAds) {
		avatar.withWaterMark = false;
		mView.findViewById(R.id.adverttext).setVisibility(View.INVISIBLE);
	}
	
	builder.setView(mView)
		.setPositiveButton(R.string.share , new DialogInterface.OnClickListener(){

	    public void onClick(DialogInterface dialog, int which){
			doExport();
	       }

	     })
	    .setNeutralButton(R.string.save_to_file, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			 doSave();
			}

		 }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			 //nothing
			}
	     });
	mDialog = builder.create();
	
	fullav = mView.findViewById(R.id.fullAvatar);
	portrait = mView.findViewById(R.id.portrait);
	
	
	watermark = mView.findViewById(R.id.withWatermark);
	noWatermark = mView.findViewById(R.id.noWatermark);
	mLoadingSpinner = mView.findViewById(R.id.busyanimation);
	
	setListeners();
   }
   
   /**
    * If the placement is not ready, nothing is shown, and since the export runs only from
    * onUnityAdsFinish, the pending share or save does not take place.
    */
   public void DisplayRewardedAd() {
	  if(UnityAds.isReady(surfacingId))
		  UnityAds.show(mCon, surfacingId);
	}
   
   /**
    * Registered by loadAnAd as the single ad listener. A completed ad runs the action that isSave
    * records, while a skipped or failed ad only shows a toast.
    */
   private class UnityAdsListener implements IUnityAdsListener{
		
		@Override
		public void onUnityAdsReady(String placementId) {
			showButtons();
			 mDialog.findViewById(R.id.noConnection).setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onUnityAdsStart(String placementId) {

		}
		
		@Override
		public void onUnityAdsFinish(String placementId, UnityAds.FinishState	
				result) {
			if(result.equals(UnityAds.FinishState.COMPLETED)) {
				if(isSave) {	
					saveFile();						
				}
				else {
					shareFile();
				}
			}
			else if(result == UnityAds.FinishState.SKIPPED) {
				showError();
			}
			else if(result == UnityAds.FinishState.ERROR) {
				showError();
			}
		}
		
		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError error, String
				message) {
				showButtons();
				// Falls back to the watermarked choice. Passing the watermark image makes
				// noAdButtonClick highlight that image's container.
				noAdButtonClick(mDialog.findViewById(R.id.withWatermark));
				mDialog.findViewById(R.id.noConnection).setVisibility(View.VISIBLE);
		}
	}

   /**
    * The two picture buttons work like a radio pair: each resets the other's background and takes
    * its own drawable's bitmap as the export bitmap, so setImages must already have filled them.
    */
   private void setListeners() {
	   
	   fullav.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			portrait.setBackgroundResource(R.drawable.button_corners);
			v.setBackgroundResource(R.drawable.button_corners_focused);
			mExportBitmap = ((BitmapDrawable)fullav.getDrawable()).getBitmap();
		}
	   });
	   
	   portrait.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fullav.setBackgroundResource(R.drawable.button_corners);
			v.setBackgroundResource(R.drawable.button_corners_focused);
			mExportBitmap = ((BitmapDrawable)portrait.getDrawable()).getBitmap();
		}
	   });

	   watermark.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			noAdButtonClick(v);
		}
	   });
	   
	   noWatermark.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			adButtonClick(v);
		}
	   });
   }

   
   /**
    * The watermark option is an image inside a container, while the no-watermark option is the
    * button itself, so the highlight goes to v's parent here and to v in adButtonClick.
    */
   private void noAdButtonClick(View v) {
	   noWatermark.setBackgroundResource(R.drawable.button_corners);
	   ((View)v.getParent()).setBackgroundResource(R.drawable.button_corners_focused);
	   mAvatar.withWaterMark = true;
   }
   
   private void adButtonClick(View v) {
	  ((View)watermark.getParent()).setBackgroundResource(R.drawable.button_corners);
	  v.setBackgroundResource(R.drawable.button_corners_focused);
	  mAvatar.withWaterMark = false;
	  loadAnAd();
   }
   
   /**
    * The old listener is removed before the new one is added, so a dialog opened earlier no longer
    * receives ad events. Initialization comes before the load, and the load callbacks re-show the
    * buttons either way.
    */
   private void loadAnAd() {
	   if (!mNoAds) {
		   hideButtons();
		   UnityAds.removeListener(sAdsListener);
		   sAdsListener = new UnityAdsListener();
		   UnityAds.addListener(sAdsListener);
		   UnityAds.initialize(mCon, mCon.unityGameID, mCon.testMode);
		   	UnityAds.load(surfacingId, new IUnityAdsLoadListener() {

			   @Override
			   public void onUnityAdsAdLoaded(String placementId) {
		    	   showButtons();
		    	   mDialog.findViewById(R.id.noConnection).setVisibility(View.INVISIBLE);
			   }

			   @Override
			   public void onUnityAdsFailedToLoad(String placementId, 	UnityAds.UnityAdsLoadError error, String message) {
		    	   showButtons();
		    	   noAdButtonClick(mDialog.findViewById(R.id.withWatermark));
		    	   mDialog.findViewById(R.id.noConnection).setVisibility(View.VISIBLE);
			   }
		   });
	   }
   }
   
   /**
    * While an ad loads, Share and Save are disabled and hidden so no unwatermarked export can
    * start, and the spinner shows instead.
    */
   private void hideButtons() {
	   mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	   mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
	   mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
	   mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
	   mLoadingSpinner.setVisibility(View.VISIBLE);
   }
   
   private void showButtons() {
	   mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	   mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
	   mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
	   mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
	   mLoadingSpinner.setVisibility(View.INVISIBLE);
	   mLoadingSpinner.clearAnimation();
   }
   
   /**
    * The full-body image is the default export, and both watermark option buttons preview that
    * same full image.
    */
   private void setImages() {
	   Bitmap full = mAvatar.getBitmap();
	   Bitmap port = mAvatar.getPortrait();
	   mExportBitmap = full;
	   fullav.setImageBitmap(full);
	   portrait.setImageBitmap(port);
	   watermark.setImageBitmap(full);
	   noWatermark.setImageBitmap(full);
   }
   
   /**
    * A watermarked or no-ads export shares at once; otherwise the ad is shown and the share
    * happens later in onUnityAdsFinish.
    */
   private void doExport() {
		if (mAvatar.withWaterMark || mNoAds) {
			shareFile();
		}
		else {
			isSave = false;
			DisplayRewardedAd();
		}		
   }

   private void doSave() {
		if (mAvatar.withWaterMark || mNoAds) {
			saveFile();
		}
		else {
			isSave = true;
			DisplayRewardedAd();
		}
	}
   
   private void showError() {
		String error = mCon.getResources().getString(R.string.adload_went_wrong);
		Toast.makeText(mCon, error, Toast.LENGTH_SHORT).show();
   }
   
   private void saveFile() {
		
	    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
	    intent.setType("image/jpg");
	    intent.putExtra(Intent.EXTRA_TITLE, "Character-DDS.jpg");
	    
		// The avatar is given the chosen bitmap before the system document picker opens; the
		// picked location comes back to the activity with request code 12756.
		mAvatar.setExportBitmap(mExportBitmap);
		
	    mCon.startActivityForResult(intent, 12756);
   }
   
   /**
    * Writes the JPEG into an exports folder under the app's files directory, reusing the same file
    * name on every share. It then offers that file through a FileProvider content URI, with read
    * permission granted to the receiving app.
    */
   private void shareFile() {
	   File path;
		path = new File(mCon.getFilesDir(), "exports");
		if(!path.exists())
		   path.mkdirs();
		File file = new File(path, "MyFurryCharacter.jpg");
		if(!file.exists())
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		mAvatar.setExportBitmap(mExportBitmap);
		mAvatar.exportJPGImage(Uri.fromFile(file), mAvatar.withWaterMark);
		
		   Uri contentUri = FileProvider.getUriForFile(mCon, "net.welnevel.avatars", file);

		   Intent intent = new Intent();

		   intent.setAction(Intent.ACTION_SEND);
		   intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		   intent.putExtra(Intent.EXTRA_STREAM, contentUri);
		   intent.setType("image/jpg");
		   intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		   // The chooser opens only if some app can handle ACTION_SEND for an image.
		   if (intent.resolveActivity(mCon.getPackageManager()) != null) {
			   mCon.startActivity(Intent.createChooser(intent, mCon.getResources().getText(R.string.share)));
		   }
   }
   
   public void show(){
	   mDialog.show();
	}
}
