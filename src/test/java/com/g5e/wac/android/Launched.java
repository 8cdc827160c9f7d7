/*
 * Base class for tests that need a running WhereAngelsCry. Before each test, Start.launch builds,
 * creates and resumes a fresh activity, which is kept in controller and activity; after the test,
 * that same controller pauses, stops and destroys it.
 */
package com.g5e.wac.android;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Tests that run on WhereAngelsCry as the start launches it, destroyed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Launched {
	protected ActivityController<WhereAngelsCry> controller;
	protected WhereAngelsCry activity;

	@Before
	public void launch() {
		controller = Start.launch();
		activity = controller.get();
	}

	@After
	public void destroy() {
		controller.pause().stop().destroy();
	}
}
