/*
 * Holds three things: the launch sequence that Launched reuses for every test, a log check the
 * tests use to see what the engine side reported, and a test that runs the sequence once and
 * prints what happened. The order inside launch matters: the billing binding is registered first,
 * then the activity is built and resumed, and then the main looper is drained so the caller sees a
 * settled state.
 */
package com.g5e.wac.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does Android's part in running the app, with Robolectric as the host. It binds the
 * billing service stand-in where the Play Store's service would be, starts WhereAngelsCry from its
 * launcher intent and takes it through its lifecycle, printing the app's log and each toast.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static ActivityController<WhereAngelsCry> launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Registered before create, so that a bindService with this intent made during create,
		// start or resume is answered by the MarketBillingService object in this process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<WhereAngelsCry> controller = Robolectric.buildActivity(WhereAngelsCry.class, launcher);
		controller.create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Whether the engine stand-in logged a line under tag that starts with call.
	 */
	public static boolean logged(String tag, String call) {
		// Prefix match over every line logged under tag in this test: "onTouch(-1" matches any
		// such call, and an empty log gives false.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(call))
				return true;
		return false;
	}

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		ActivityController<WhereAngelsCry> controller = launch();
		System.out.println("Launched: " + controller.get().getComponentName().flattenToShortString());
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		System.out.println("Destroyed: " + controller.get().isDestroyed());
	}
}
