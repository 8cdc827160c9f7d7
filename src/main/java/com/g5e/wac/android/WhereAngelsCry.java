/*
 * Game activity that forwards its lifecycle callbacks to native push and store handlers and to
 * FacebookManager, after the ActivityG5 base class has run. The native libraries load once, when
 * the class is initialised, so they are in place before any callback runs. Push setup happens in
 * onCreate using the two constants at the end of the class. Later callbacks only pass events on to
 * the same push and store interfaces.
 */
package com.g5e.wac.android;

import android.content.Intent;
import android.os.Bundle;

import com.fentario.cags.fb.android.FacebookManager;
import com.fentario.cags.xpromo.android.ActivityG5;

public class WhereAngelsCry extends ActivityG5 {
	
    /**
     * Runs once per class load, loading "xpromo" before "angels".
     */
    static
    {
        System.loadLibrary("xpromo");
		System.loadLibrary("angels");
    }

    @Override
    public void onCreate( Bundle config )
    {
        super.onCreate( config );
        
        // Push Initialization
    	com.fentario.cags.push.android.NativeInterface.onCreate(pushAppID, senderID);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// Store Interlude Event Dispatch
		com.fentario.cags.store.android.NativeInterface.onStart();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	
        // FB Dialog Dispatch
    	FacebookManager.onResume();
    	
    	// Store Interlude Event Dispatch
		com.fentario.cags.store.android.NativeInterface.onResume();
		
    	// Push Interlude Event Dispatch
    	com.fentario.cags.push.android.NativeInterface.onResume();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Push Interlude Event Dispatch
    	com.fentario.cags.push.android.NativeInterface.onPause();
    }

    @Override
    public void onActivityResult( int requestCode, int responseCode, Intent intent )
    {
		// Store Interlude Event Dispatch
		if(com.fentario.cags.store.android.NativeInterface.onActivityResult( requestCode, responseCode, intent) == false)
	    {
			// Normal Dispatch
	    	super.onActivityResult( requestCode, responseCode, intent );
	    }
		
		// FB Authorization Callback Dispatch
		FacebookManager.authorizeCallback( requestCode, responseCode, intent );
    }

	private void showMessage(String message)
    {
    	com.fentario.cags.push.android.NativeInterface.showMessage(message);
    }
    
    @Override
    protected void onNewIntent( Intent intent )
    {
    	// intent may originate from a notification
    	super.onNewIntent( intent );
    	// Push Interlude Event Dispatch
    	com.fentario.cags.push.android.NativeInterface.onNewIntent(intent);
    }

    protected static final String senderID = "YOUR_GCM_SENDER_ID";
    protected static final String pushAppID = "YOUR_PUSH_APP_ID";
}
