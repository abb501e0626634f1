package com.valvirio.android_googleplay.finalfantasy2;

/**
 * Holds the game's resource folder, relative to the external storage root.
 */
public class BootActivity {
	public static final String RESOURCE_DIR = "/Android/data/" + BootActivity.class.getPackage().getName() + "/files/";
}
