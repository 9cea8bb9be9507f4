/*
 * A RelativeLayout that stacks a RoundImageView and a TextView over the same area and shows only
 * one of them: the image when it holds a real drawable, and otherwise the text on an avatar
 * background. setText and updateAvatar choose which child is visible, and the getters expose both
 * children so callers can set the image directly.
 */
package com.norviro.freefly881.lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norviro.freefly881.lib.R;

public class RoundImageLayout extends RelativeLayout {

	private TextView mTextView;
	private RoundImageView mImageView;

	public RoundImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Both children get the same attributes and style as the layout itself.
		mImageView = new RoundImageView(context, attrs, defStyle);
		mTextView = new TextView(context, attrs, defStyle);
		addViews(context);
	}

	public RoundImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new RoundImageView(context, attrs);
		mTextView = new TextView(context, attrs);
		addViews(context);
	}

	public RoundImageLayout(Context context) {
		super(context);
		mImageView = new RoundImageView(context);
		mTextView = new TextView(context);
		addViews(context);
	}

	private void addViews(Context ctx) {
		mImageView.setWillNotDraw(false);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The text view is added after the image view, so it is drawn on top of it.
		addView(mImageView, params);
		addView(mTextView, params);

		mTextView.setTextAppearance(ctx, R.style.AvatarImageStyle);
		mTextView.setBackgroundResource(R.drawable.avatar_image_bg);
		mTextView.setGravity(Gravity.CENTER);
	}

	public Drawable getDrawable() {
		return mImageView.getDrawable();
	}

	public void updateAvatar() {
		// Drawables loaded from the same resource share a ConstantState, so this comparison
		// detects the stub image even when it is a different Drawable instance.
		if (mImageView.getDrawable() == null
				|| mImageView.getDrawable().getConstantState() == getResources()
						.getDrawable(R.drawable.contact_image_stub)
						.getConstantState()) {
			mImageView.setVisibility(View.GONE);
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
			mImageView.setVisibility(View.VISIBLE);
		}
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setText(String text) {
		if (!TextUtils.isEmpty(text))
			mTextView.setText(text.replaceAll("[\\W]|_", ""));
		updateAvatar();
	}

	public TextView getTextView() {
		return mTextView;
	}
}
