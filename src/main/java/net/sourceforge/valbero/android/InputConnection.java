/*
 * Turns soft-keyboard input on the GL view into characters for native code. Each method copies its
 * arguments and queues a Runnable on the view's GL thread, so NativeInterface.onChar is always
 * called from the thread that native code draws on. Both return true at once, before any character
 * has been delivered.
 */
package net.sourceforge.valbero.android;

import android.view.inputmethod.BaseInputConnection;

/**
 * The soft keyboard's connection to the GL view. Typed text and deletes reach native code as
 * characters on the GL thread, a delete as '\b'.
 */
public class InputConnection extends BaseInputConnection
{
	protected GLSurfaceView view;

	public InputConnection(GLSurfaceView view)
	{
		// false makes this a non-editor connection that keeps no editable text of its own.
		super(view, false);
		this.view = view;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		// Copied to a String now, because the CharSequence may change before the queued Runnable
		// runs.
		final String chars = text.toString();
		this.view.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					// Steps by code point, so a character outside the Basic Multilingual Plane
					// reaches onChar as one full value rather than two surrogates. Example: "a😀"
					// gives 0x61, then 0x1F600.
					for(int i = 0; i < chars.length(); i = chars.offsetByCodePoints(i, 1))
						NativeInterface.onChar(chars.codePointAt(i));
				}
			});
		return(true);
	}

	@Override
	public boolean deleteSurroundingText(final int beforeLength, int afterLength)
	{
		this.view.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					// Only beforeLength is used: deleting 3 characters before the cursor sends 3
					// backspaces, and afterLength sends nothing.
					for(int i = 0; i < beforeLength; i++)
						NativeInterface.onChar('\b');
				}
			});
		return(true);
	}
}
