/*
 * An activity that makes a GLSurfaceView its whole content and records itself in NativeInterface's
 * static fields for the rest of the Java side to use. The view is created once in onCreate and is
 * then told about every pause and resume of the activity.
 */
package net.sourceforge.valbero.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts the GL view that the native game draws into. Pause and resume are passed to the view, as
 * android.opengl.GLSurfaceView requires.
 */
public class AprilActivity extends Activity
{
	public GLSurfaceView GlView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both fields point at this activity. A later activity's onCreate overwrites them.
		NativeInterface.Activity = this;
		NativeInterface.AprilActivity = this;
		this.GlView = new GLSurfaceView(this);
		this.setContentView(this.GlView);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// GlView is set only in onCreate; the activity lifecycle runs onCreate before any pause or
		// resume, so it is never null here.
		this.GlView.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.GlView.onResume();
	}
}
