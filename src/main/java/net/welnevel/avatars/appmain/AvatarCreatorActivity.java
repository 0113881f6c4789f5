package net.welnevel.avatars.appmain;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's start: shows the avatar kept in save slot 0 and opens the export dialog.
 */
public class AvatarCreatorActivity extends AppCompatActivity {

	// Placeholder: the game ID the ads service knows the app by is not in the sources.
	String unityGameID = "0000000";
	boolean testMode = BuildConfig.DEBUG;

	Avatar mAvatar;
	private AvatarSaveHandler mSaveHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar_creator);
		mAvatar = new Avatar(this);
		mSaveHandler = new AvatarSaveHandler(mAvatar, this, this);
		mSaveHandler.loadSlot(0);
		((ImageView) findViewById(R.id.avatarImage)).setImageBitmap(mAvatar.getBitmap());
		findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AvatarExportDialog(mAvatar, AvatarCreatorActivity.this).show();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSaveHandler.saveToSlot(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The export bitmap was stored on the avatar before the picker opened.
		if (requestCode == 12756 && resultCode == RESULT_OK) {
			mAvatar.exportJPGImage(data.getData(), mAvatar.withWaterMark);
		}
	}
}
