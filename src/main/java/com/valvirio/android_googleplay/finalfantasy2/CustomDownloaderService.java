package com.valvirio.android_googleplay.finalfantasy2;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion file download service, which ResourceActivity starts and binds.
 */
public class CustomDownloaderService extends DownloaderService
{
}
