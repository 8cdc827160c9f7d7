/*
 * A GL renderer whose only work per frame is a native render call; surface creation and size
 * changes do nothing on the Java side.
 */
package net.sourceforge.valbero.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Each frame is drawn by native code, on the GL thread.
 */
public class Renderer implements android.opengl.GLSurfaceView.Renderer
{
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Called by the GL thread once per frame, with the context current, so native code can
		// issue GL calls directly.
		NativeInterface.render();
	}

	/**
	 * Presents the current draw surface of the GL thread's EGL context.
	 */
	public void swapBuffers()
	{
		// Works only on the GL thread. On any other thread no context is current, and the display
		// and surface it finds are EGL_NO_DISPLAY and EGL_NO_SURFACE.
		EGL10 egl = (EGL10)EGLContext.getEGL();
		egl.eglSwapBuffers(egl.eglGetCurrentDisplay(), egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
	}
}
