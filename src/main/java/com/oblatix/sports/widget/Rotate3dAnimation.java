/*
 * Computes one matrix per animation frame: a Camera is moved along its depth and turned about the
 * Y axis by amounts linear in the elapsed fraction t, and the result is shifted so the turn pivots
 * on (centerX, centerY).
 */
package com.oblatix.sports.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flip about the Y axis through (centerX, centerY), pushed back by depthZ: growing with time when
 * reverse is set, shrinking otherwise.
 */
public class Rotate3dAnimation extends Animation {
	private final float fromDegrees, toDegrees, centerX, centerY, depthZ;
	private final boolean reverse;
	private Camera camera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Created here, not in the constructor; applyTransformation uses it without a check, so
		// frames must run only after initialize.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float t, Transformation transformation) {
		Matrix matrix = transformation.getMatrix();
		camera.save();
		// With depthZ 300 and t 0.25, the forward case gives z 225 and the reverse case gives 75.
		camera.translate(0.0f, 0.0f, reverse ? depthZ * t : depthZ * (1.0f - t));
		camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * t);
		camera.getMatrix(matrix);
		camera.restore();
		// The pre- and post-translation wrap the rotation so that (centerX, centerY) stays fixed
		// instead of the view's origin.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
