/*
 * Robolectric tests that drive the library's preset views through their surface lifecycle by hand,
 * calling the holder and texture callbacks directly. They check the preset uri each view reports
 * and that each view ends up released. A last test checks the square frame layout's measured size.
 */
package com.lanvobex.milk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

import com.lanvobex.milk_debug.AppTest;
import org.robolectric.Robolectric;


public class MilkViewsTest extends AppTest {
	/**
	 * A single set-up activity per test instance hosts every view that the tests create.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test(timeout = 20000)
	public void surfaceViewLoadsResumesFadesAndReleases() {
		MilkSurfaceView view = new MilkSurfaceView(activity);
		activity.setContentView(view);
		// The callbacks are called in the order the system would use: created, then changed to
		// 100x100, then start.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 100, 100);
		view.start();
		view.loadPreset("dir:///presets/", "Geiss - Tunnel.milk", false);
		// The folder uri and the preset name are joined with '#', and spaces are percent-encoded
		// as %20.
		assertEquals("dir:///presets/#Geiss%20-%20Tunnel.milk", view.getPresetUri());
		// Both fades use zero duration.
		view.fadeIn(0);
		view.fadeOutAndPause(0);
		view.surfaceDestroyed(view.getHolder());
		view.release();
		assertTrue(view.isReleased());

		// The test's 20 second timeout turns a hang in this second view's teardown into a failure.
		MilkSurfaceView neverShown = new MilkSurfaceView(activity);
		neverShown.surfaceDestroyed(neverShown.getHolder()); // no surface was made: detach must not hang
		neverShown.release();
	}

	@Test(timeout = 20000)
	public void textureViewsDetachWithoutASurfaceAndRelease() {
		MilkTextureView texture = new MilkTextureView(activity);
		MilkSmallTextureView small = new MilkSmallTextureView(activity);
		// Both view kinds run the same checks. The cast on the next line requires
		// MilkSmallTextureView to be a MilkTextureView.
		for (MilkViewAPI view : new MilkViewAPI[]{texture, small}) {
			activity.setContentView((View) view);
			((MilkTextureView) view).onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 100, 100);
			view.loadPreset("builtin:", "spectrum", false);
			assertEquals("builtin:#spectrum", view.getPresetUri());
			view.start();
			activity.setContentView(new View(activity)); // detached: released with the window
			assertTrue(view.isReleased());
		}
		MilkTextureView managed = new MilkTextureView(activity);
		// Detachment is set to managed before the view is attached. The anonymous SurfaceTexture
		// sets released[0] when its release runs, which is how the test observes it.
		managed.setDetachmentManaged(true);
		activity.setContentView(managed);
		boolean[] released = {false};
		managed.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0) {
			@Override public void release() { released[0] = true; }
		}, 100, 100);
		activity.setContentView(new View(activity));
		managed.release(); // the owner releases it, with the texture it kept
		assertTrue(released[0]);
	}

	@Test
	public void squareFrameLayoutMeasuresFromItsSmallerSide() {
		SquareFrameLayout layout = new SquareFrameLayout(activity);
		// Given exactly 300 by 200, both sides measure 200, the smaller of the two.
		layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals(200, layout.getMeasuredWidth());
		assertEquals(200, layout.getMeasuredHeight());
	}
}
