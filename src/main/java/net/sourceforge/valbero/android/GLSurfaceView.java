/*
 * OpenGL view that sends touch and focus input to native code and owns the Renderer. UI-thread
 * callbacks queue Runnables, so native calls run on the GL thread. The view reports itself as a
 * text editor, so the soft keyboard attaches through a custom InputConnection.
 */
package net.sourceforge.valbero.android;

import android.content.Context;
import android.view.MotionEvent;

public class GLSurfaceView extends android.opengl.GLSurfaceView
{
    protected net.sourceforge.valbero.android.Renderer	renderer;
    
	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus)
	{
		// On gaining focus the view takes key and touch focus before the native keyboard refresh.
		// Both gaining and losing focus are then passed to native code.
		if(hasWindowFocus)
		{
			this.requestFocus();
			this.requestFocusFromTouch();
			net.sourceforge.valbero.android.NativeInterface.updateKeyboard();
		}
		net.sourceforge.valbero.android.NativeInterface.AprilActivity.GlView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					net.sourceforge.valbero.android.NativeInterface.onWindowFocusChanged(hasWindowFocus);
				}
			});
	}

	@Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        int eventType = -1;
		boolean				rv			= false;
	
		// Masking drops the pointer index from the action. A second finger down gives 0, movement
		// gives 3 and lifting gives 1. Cancel and any other action stay at -1, so the method
		// returns false.
		switch(event.getAction() & MotionEvent.ACTION_MASK)
        {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	eventType = 0;
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	eventType = 3;
	        	break;
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        	eventType = 1;
	        	break;
        }
		
		if(eventType >= 0)
		{
			final int			tmpEventType = eventType;
			// The framework recycles the event after dispatch, so the GL thread reads a copy.
			final MotionEvent	copy = MotionEvent.obtain(event);
			this.queueEvent(new Runnable()
				{
					@Override
					public void run()
					{
						int				i,
										pointerCount = copy.getPointerCount();
						
						// Each pointer gets its own call with the shared type and its index i, so
						// a two-finger move makes two type-3 calls.
						for(i = 0; i < pointerCount; i++)
							net.sourceforge.valbero.android.NativeInterface.onTouch(tmpEventType, copy.getX(i), copy.getY(i), i);
						copy.recycle();
					}
				});
			rv = true;
		}
        return(rv);
    }
	
	@Override
	public android.view.inputmethod.InputConnection onCreateInputConnection(android.view.inputmethod.EditorInfo outAttrs)
	{
		outAttrs.actionId = android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
		// The no-extract flag keeps the fullscreen input editor from covering the view.
		outAttrs.imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return(new net.sourceforge.valbero.android.InputConnection(this));
	}
    
    public void swapBuffers()
    {
    	renderer.swapBuffers();
    }
    
    public GLSurfaceView(Context context)
    {
        super(context);
        // Asks for 8-bit RGBA with no depth or stencil buffer; the chooser has to be set before
        // setRenderer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        this.getHolder().setFormat(android.graphics.PixelFormat.RGBA_8888);
        this.renderer = new net.sourceforge.valbero.android.Renderer();
        this.setRenderer(renderer);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setId(85180143);
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return(true);
    }
}
