/*
 * Runs ObjectAnimator over a FloatProperty and an IntProperty to show that the animator reads each
 * start value through get and writes values through setValue.
 */
package com.welrarel.utils;

import static org.junit.Assert.assertEquals;

import android.animation.ObjectAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FloatProperty and IntProperty driven by an animator through android.util.Property's get and set. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
	static final class Target {
		float scale = 1f;
		int level = 10;
	}

	/**
	 * setValue and get both go straight to the Target field.
	 */
	static final FloatProperty<Target> SCALE = new FloatProperty<Target>("scale") {
		@Override
		public void setValue(Target target, float value) {
			target.scale = value;
		}

		@Override
		public Float get(Target target) {
			return target.scale;
		}
	};

	static final IntProperty<Target> LEVEL = new IntProperty<Target>("level") {
		@Override
		public void setValue(Target target, int value) {
			target.level = value;
		}

		@Override
		public Integer get(Target target) {
			return target.level;
		}
	};

	@Test
	public void animatorGoesHalfwayFromTheValueItReads() {
		Target target = new Target();
		// With a single value, the animator takes its start from get: scale goes from 1 to 3.
		ObjectAnimator scale = ObjectAnimator.ofFloat(target, SCALE, 3f);
		// A null interpolator makes the animation linear, so fraction 0.5 gives 1 + (3 − 1) × 0.5
		// = 2.
		scale.setInterpolator(null);
		scale.setCurrentFraction(0.5f);
		assertEquals(2f, target.scale, 0.0001f);
		ObjectAnimator level = ObjectAnimator.ofInt(target, LEVEL, 20);
		level.setInterpolator(null);
		// Level goes from 10 to 20, so halfway is 15.
		level.setCurrentFraction(0.5f);
		assertEquals(15, target.level);
	}
}
