package com.drarero.animation;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plays the drawables prefix_0 .. prefix_(frames - 1), looked up by name, one after another, over
 * and over; e.g. loadAnimation("serv_oper", 4) then playAnimation().
 */
public class AnimationView extends ImageView {

	private static final int FRAME_DURATION = 250;
	private AnimationDrawable animation;

	public AnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAnimation(String prefix, int frames) {
		animation = new AnimationDrawable();
		animation.setOneShot(false);
		for (int i = 0; i < frames; i++) {
			int id = getResources().getIdentifier(prefix + "_" + i, "drawable", getContext().getPackageName());
			animation.addFrame(getResources().getDrawable(id), FRAME_DURATION);
		}
		setImageDrawable(animation);
	}

	public void playAnimation() {
		animation.start();
	}
}
