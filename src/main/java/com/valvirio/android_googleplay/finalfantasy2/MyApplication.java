/*
 * Application subclass that adds nothing beyond the platform's default startup.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.app.Application;

public class MyApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
