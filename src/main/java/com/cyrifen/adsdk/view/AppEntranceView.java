/*
 * Builds a clickable entrance widget whose layout and child images are looked up by resource name
 * at runtime, so the hosting app must ship resources with those exact names. Tapping it opens the
 * activity class passed to the constructor, and setClickEnable can switch that off. setTotal
 * stores a count and shows the red ring only while the count is at least one; getNewCount returns
 * the stored value. The two animation methods start one-shot scale animations on the images found
 * in init, so they must be called after construction and only show anything once the view is on
 * screen.
 */
package com.cyrifen.adsdk.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class AppEntranceView extends RelativeLayout {
	/**
	 * Used both to resolve resources by name and to start the target activity on click.
	 */
	private Context mContext;
	private ImageView bg_one, bg_small_star, red_ring;
	private ImageView bg_two, bg_three, bg_diamond ,bg_big_star;
	private RelativeLayout animationLayout = null;
	private RelativeLayout entranceLayout = null;
	/**
	 * Last value passed to setTotal; it starts at 0, so getNewCount returns 0 before any call.
	 */
	private int mCount = 0;
	private Handler handler = new Handler();
	/**
	 * Activity class launched on each click; the listener reads this field when the tap happens.
	 */
	private Class<?> targetClass;

	public AppEntranceView(Context context, Class<?> targetClass) {
		// Passing null attributes means nothing is read from XML; everything is set up in init.
		super(context, null);
		this.mContext = context;
		this.targetClass = targetClass;
		// init runs last, after both fields are assigned, so everything it builds can rely on
		// them.
		init();
	}

	private void init() {
		// Because a root is passed with attach set to true, inflate returns that root, so
		// entranceLayout is this view itself and the inflated children become its children.
		// getIdentifier looks the name up in the host package and returns 0 when no such layout
		// exists.
		entranceLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_new_enterance_view", "layout", mContext.getPackageName()), this, true);
		entranceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// Every lookup below uses the same by-name pattern, so an id name missing from the host
		// package resolves to 0.
		red_ring = (ImageView) entranceLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_red_ring", "id", mContext.getPackageName()));

		bg_one = (ImageView) entranceLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_bg_one", "id", mContext.getPackageName()));
		bg_two = (ImageView) entranceLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_bg_two", "id", mContext.getPackageName()));
		bg_three = (ImageView) entranceLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_bg_three", "id", mContext.getPackageName()));
		bg_diamond = (ImageView) entranceLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_diamond", "id", mContext.getPackageName()));
		bg_big_star = (ImageView) entranceLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_big_star", "id", mContext.getPackageName()));
		bg_small_star = (ImageView) entranceLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_small_star", "id", mContext.getPackageName()));

		// Setting a click listener also marks the view clickable, so taps launch the target until
		// setClickEnable(false) is called.
		entranceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a fresh explicit Intent with no extras, so repeated taps start
				// the activity again each time.
				Intent intent = new Intent(mContext, targetClass);
				mContext.startActivity(intent);
			}
		});

	}

	/**
	 * Only changes whether the view reacts to taps; the listener stays in place, so passing true
	 * again restores launching.
	 */
	public void setClickEnable(boolean clickable) {
		if (clickable) {
			entranceLayout.setClickable(true);
		} else {
			entranceLayout.setClickable(false);
		}
	}

	private void initAnimation() {
		animationLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_new_enterance_view_animation", "layout", mContext.getPackageName()), this, true);

		bg_one = (ImageView) animationLayout.findViewById(mContext.getResources().getIdentifier("com_iinmobi_adsdk_app_entrance_view_bg_one", "id", mContext.getPackageName()));
	}

	/**
	 * Any count below 1, including 0 and negatives, hides the red ring. For example, setTotal(0)
	 * hides it and setTotal(3) shows it, while mCount keeps the raw value in both cases.
	 */
	public void setTotal(int count) {
		mCount = count;
		if (count < 1) {
			red_ring.setVisibility(View.GONE);
		} else {
			red_ring.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Returns the raw value last given to setTotal; the view counts nothing itself.
	 */
	public int getNewCount() {
		return mCount;
	}

	/**
	 * 放大动画：先放大到 6 倍，再缩回原大小。
	 */
	public void setFirstTimeAnimation() {
		// Both scales pivot on the centre of bg_one (0.5 relative to its own size). scaleIn's 20
		// ms start offset equals scaleOut's duration, so it begins as scaleOut ends and the whole
		// set lasts 20 + 800 = 820 ms.
		AnimationSet animation = new AnimationSet(true);

		ScaleAnimation scaleOut = new ScaleAnimation(0.0f, 6.0f, 0.0f, 6.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleOut.setDuration(20);
		ScaleAnimation scaleIn = new ScaleAnimation(6.0f, 1f, 6.0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleIn.setDuration(800);
		scaleIn.setStartOffset(20);
		scaleIn.setInterpolator(new LinearInterpolator());
		scaleIn.setFillAfter(true);

		animation.addAnimation(scaleOut);
		animation.addAnimation(scaleIn);

		// Starts at once on bg_one; calling again before it ends replaces the running animation on
		// that view.
		bg_one.startAnimation(animation);
	}

	/**
	 * 宝箱各部分依次弹出的动画。
	 */
	public void setChestAnimation() {
		// Builds a staggered chain in which each part waits for the one before. Every child's
		// start offset is the previous offset plus its duration, for example 200 + 80 = 280 and
		// 280 + 120 = 400, so bg_two runs from 200 to 520 ms.
		AnimationSet chestPartTwo = new AnimationSet(true);
		// Each chest part grows from 0 past full size, dips below it, then returns to 1.0,
		// pivoting on its own centre. The overshoot deepens from part to part: 1.04/0.94 here,
		// then 1.06/0.93 and 1.09/0.92 below.
		ScaleAnimation chestPartTwoZoomIn = new ScaleAnimation(0.0f, 1.04f, 0.0f, 1.04f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartTwoZoomIn.setDuration(80);
		chestPartTwoZoomIn.setStartOffset(200);

		ScaleAnimation chestPartTwoZoomOut = new ScaleAnimation(1.04f, 0.94f, 1.04f, 0.94f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartTwoZoomOut.setDuration(120);
		chestPartTwoZoomOut.setStartOffset(280);

		ScaleAnimation chestPartTwoBack = new ScaleAnimation(0.94f, 1.0f, 0.94f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartTwoBack.setFillAfter(true);
		chestPartTwoBack.setDuration(120);
		chestPartTwoBack.setStartOffset(400);

		chestPartTwo.addAnimation(chestPartTwoZoomIn);
		chestPartTwo.addAnimation(chestPartTwoZoomOut);
		chestPartTwo.addAnimation(chestPartTwoBack);
		chestPartTwo.setRepeatCount(1);
		bg_two.startAnimation(chestPartTwo);

		// bg_three begins at 520 ms, exactly where bg_two's last step ends, and runs to 840 + 120
		// = 960 ms.
		AnimationSet chestPartThree = new AnimationSet(true);
		ScaleAnimation chestPartThreeZoomIn = new ScaleAnimation(0.0f, 1.06f, 0.0f, 1.06f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartThreeZoomIn.setDuration(120);
		chestPartThreeZoomIn.setStartOffset(520);

		ScaleAnimation chestPartThreeZoomOut = new ScaleAnimation(1.06f, 0.93f, 1.06f, 0.93f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartThreeZoomOut.setDuration(200);
		chestPartThreeZoomOut.setStartOffset(640);

		ScaleAnimation chestPartThreeBack = new ScaleAnimation(0.93f, 1.0f, 0.93f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartThreeBack.setDuration(120);
		chestPartThreeBack.setStartOffset(840);
		chestPartThreeBack.setFillAfter(true);

		chestPartThree.addAnimation(chestPartThreeZoomIn);
		chestPartThree.addAnimation(chestPartThreeZoomOut);
		chestPartThree.addAnimation(chestPartThreeBack);
		chestPartThree.setRepeatCount(1);
		bg_three.startAnimation(chestPartThree);

		// bg_diamond continues at 960 ms and ends at 1280 + 120 = 1400 ms.
		AnimationSet chestPartFourFrames = new AnimationSet(true);
		ScaleAnimation chestPartFourZoomIn = new ScaleAnimation(0.0f, 1.09f, 0.0f, 1.09f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartFourZoomIn.setDuration(120);
		chestPartFourZoomIn.setStartOffset(960);

		ScaleAnimation chestPartFourZoomOut = new ScaleAnimation(1.09f, 0.92f, 1.09f, 0.92f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartFourZoomOut.setDuration(200);
		chestPartFourZoomOut.setStartOffset(1080);

		ScaleAnimation chestPartFourBack = new ScaleAnimation(0.92f, 1.0f, 0.92f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestPartFourBack.setDuration(120);
		chestPartFourBack.setStartOffset(1280);
		chestPartFourBack.setFillAfter(true);

		chestPartFourFrames.addAnimation(chestPartFourZoomIn);
		chestPartFourFrames.addAnimation(chestPartFourZoomOut);
		chestPartFourFrames.addAnimation(chestPartFourBack);
		chestPartFourFrames.setRepeatCount(1);
		bg_diamond.startAnimation(chestPartFourFrames);

		// The big star has only grow and settle steps: 0 to 1.5 from 1400 to 1600 ms, then 1.5 to
		// 1.0 until 1800 ms.
		AnimationSet chestStarLarge = new AnimationSet(true);
		ScaleAnimation chestStarLargeZoomIn = new ScaleAnimation(0.0f, 1.5f, 0.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestStarLargeZoomIn.setDuration(200);
		chestStarLargeZoomIn.setStartOffset(1400);

		ScaleAnimation chestStarLargeBack = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestStarLargeBack.setDuration(200);
		chestStarLargeBack.setFillAfter(true);
		chestStarLargeBack.setStartOffset(1600);

		chestStarLarge.addAnimation(chestStarLargeZoomIn);
		chestStarLarge.addAnimation(chestStarLargeBack);
		chestStarLarge.setRepeatCount(1);
		bg_big_star.startAnimation(chestStarLarge);

		// The small star repeats the big star's curve shifted to start at 1800 ms, so the whole
		// chain ends 2000 + 200 = 2200 ms after the call.
		AnimationSet chestStarSmall = new AnimationSet(true);
		ScaleAnimation chestStarSmallZoomIn = new ScaleAnimation(0.0f, 1.5f, 0.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestStarSmallZoomIn.setDuration(200);
		chestStarSmallZoomIn.setStartOffset(1800);

		ScaleAnimation chestStarSmallBack = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		chestStarSmallBack.setDuration(200);
		chestStarSmallBack.setFillAfter(true);
		chestStarSmallBack.setStartOffset(2000);

		chestStarSmall.addAnimation(chestStarSmallZoomIn);
		chestStarSmall.addAnimation(chestStarSmallBack);
		chestStarSmall.setRepeatCount(1);
		bg_small_star.startAnimation(chestStarSmall);
	}
}
