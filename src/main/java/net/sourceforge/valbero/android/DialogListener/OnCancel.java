/*
 * Cancel listener that passes dialog cancellation to native code on the GL thread of the
 * activity's view rather than on the UI thread.
 */
package net.sourceforge.valbero.android.DialogListener;

public class OnCancel implements android.content.DialogInterface.OnCancelListener
{
	
	@Override
	public void onCancel(android.content.DialogInterface dialog)
	{
		net.sourceforge.valbero.android.NativeInterface.AprilActivity.GlView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					net.sourceforge.valbero.android.NativeInterface.onDialogCancel();
				}
			});
	}
	
}
