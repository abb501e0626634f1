/*
 * Hands the engine integer ids for open files and sends each per-file call to the FF2FileAccessor
 * registered under that id. The static methods pass straight through to FF2FileAccessor's static
 * tables and loaders. A caller opens a file, uses the id for seek, size and load calls, then
 * closes it to drop the accessor. Instance methods are synchronized on the manager, so calls on
 * one manager run one at a time.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.content.Context;

import com.valvirio.android_googleplay.finalfantasy2.MainActivity.FF2AppModeEnum;

import java.util.HashMap;

/**
 * The engine's file calls by id. Each id that openFile hands out owns one FF2FileAccessor, which
 * keeps that file's name and seek position; the shared tables are FF2FileAccessor's statics.
 */
public class FF2FileManager {

	private final HashMap<Integer, FF2FileAccessor> m_files = new HashMap<Integer, FF2FileAccessor>();
	/**
	 * Starts at 1 and rises by one per openFile, so the first id handed out is 1.
	 */
	private int m_nextId = 1;

	/**
	 * 	ファイルをオープンする
	 * @param fileName ファイル名
	 * @return ファイルID
	 */
	public synchronized int openFile(String fileName) {
		FF2FileAccessor accessor = new FF2FileAccessor();
		accessor.openFile(fileName);
		// The accessor is opened before an id is taken, so an exception from its openFile uses up
		// no id and registers nothing.
		int fileId = m_nextId++;
		m_files.put(fileId, accessor);
		return fileId;
	}

	public synchronized int seekFile(int fileId, int seekOffset, int whence, Context context, FF2AppModeEnum ff2AppMode) {
		// An id that was never opened, or is already closed, finds no accessor, and the call
		// throws NullPointerException; getFileSize and loadFile behave the same way.
		return m_files.get(fileId).seekFile(seekOffset, whence, context, ff2AppMode);
	}

	public synchronized void closeFile(int fileId) {
		// Because of remove, closing the same id a second time does nothing.
		FF2FileAccessor accessor = m_files.remove(fileId);
		if (accessor != null) {
			accessor.closeFile();
		}
	}

	public synchronized int getFileSize(int fileId, Context context, FF2AppModeEnum ff2AppMode) {
		return m_files.get(fileId).getFileSize(context, ff2AppMode);
	}

	public synchronized byte[] loadFile(int fileId, int size, Context context, FF2AppModeEnum ff2AppMode) throws Exception {
		return m_files.get(fileId).loadFile(size, context, ff2AppMode);
	}

	public static boolean initFileTable(Context context) {
		return FF2FileAccessor.initFileTable(context);
	}

	public static boolean initDetchFileTable(Context context, FF2AppModeEnum ff2AppMode) {
		return FF2FileAccessor.initDetchFileTable(context, ff2AppMode);
	}

	public static boolean loadArcsvBlock(Context context, FF2AppModeEnum ff2AppMode) {
		return FF2FileAccessor.loadArcsvBlock(context, ff2AppMode);
	}

	public static byte[] loadFileFirect(String filename, Context context, FF2AppModeEnum ff2AppMode) {
		return FF2FileAccessor.loadFileFirect(filename, context, ff2AppMode);
	}

	public static int getFileSizeAsset(String filename, Context context) {
		return FF2FileAccessor.getFileSizeAsset(filename, context);
	}

	public static byte[] loadFileAsset(String filename, Context context) {
		return FF2FileAccessor.loadFileAsset(filename, context);
	}

	public static void createSaveFile(int size, Context context, FF2AppModeEnum ff2AppMode) {
		FF2FileAccessor.createSaveFile(size, context, ff2AppMode);
	}
}
