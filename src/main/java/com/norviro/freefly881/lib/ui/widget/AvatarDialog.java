/*
 * Offers three photo sources (camera, gallery or reset to default), reports the tapped one to a
 * listener as a PhotoSrc value, then dismisses itself.
 */
package com.norviro.freefly881.lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;

public class AvatarDialog extends Dialog implements View.OnClickListener {

	public interface OnPhotoSrcChooseListener {
		public void onPhotoSrcChoose(PhotoSrc src);
	}

	public static enum PhotoSrc {
		TAKE_PHOTO, CHOOSE_FROM_GALLERY, RESET_TO_DEFAULT
	}

	private OnPhotoSrcChooseListener listener;

	private TextView chooseFromGallery;
	private TextView takePhoto;
	private TextView resetToDefault;

	/**
	 * The content view must be set before initUi, because findViewById searches it.
	 */
	public AvatarDialog(Context context) {
		super(context);

		setContentView(R.layout.dialog_avatar);

		initUi();
		initListener();
	}

	public void setOnPhotoSrcChooseListener(OnPhotoSrcChooseListener listener) {
		this.listener = listener;
	}

	private void initUi() {
		this.chooseFromGallery = (TextView) findViewById(R.id.chooseGallery);
		this.takePhoto = (TextView) findViewById(R.id.takePhoto);
		this.resetToDefault = (TextView) findViewById(R.id.resetToDefault);
	}

	private void initListener() {
		this.chooseFromGallery.setOnClickListener(this);
		this.takePhoto.setOnClickListener(this);
		this.resetToDefault.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, taps do nothing and the dialog stays open; with one, a tap on any
		// of the three rows reports its choice and dismisses.
		if (listener != null) {
			int id = v.getId();
			if (id == R.id.takePhoto) {
				listener.onPhotoSrcChoose(PhotoSrc.TAKE_PHOTO);
			} else if (id == R.id.chooseGallery) {
				listener.onPhotoSrcChoose(PhotoSrc.CHOOSE_FROM_GALLERY);
			} else if (id == R.id.resetToDefault) {
				listener.onPhotoSrcChoose(PhotoSrc.RESET_TO_DEFAULT);
			}
			dismiss();
		}
	}
}
