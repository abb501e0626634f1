/*
 * Serves the game's data files from an OBB container, APK assets or absolute-path files, and gives
 * each instance a simple seekable file handle over them. initFileTable must run first: it checks
 * the OBB header and loads the decoded, decompressed directory that every OBB lookup
 * binary-searches, decoding and gunzipping the matched entry into memory. initDetchFileTable and
 * loadArcsvBlock then build two more shared static tables from the entries "data000.bin" and
 * "ff2_data.bin". An instance is used as openFile, then seekFile and loadFile, which send each
 * read to a local file, the ff2_data.bin header, an ff2_data.bin block or a plain OBB entry, by
 * name and offset.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.content.Context;
import android.os.Environment;

import com.valvirio.android_googleplay.finalfantasy2.MainActivity.FF2AppModeEnum;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class FF2FileAccessor {
	
	/**
	 * A name starting with "/" is read as a local file path; any other name is looked up as an OBB
	 * entry.
	 */
	private String m_FileName;							// ファイル名
	/**
	 * Moved by seekFile and advanced by loadFile by the requested size after each successful read.
	 */
	private int    m_SeekOffset;						// シークオフセット値

	/**
	 * Decompressed OBB directory, little-endian: the entry count at byte 0, then 12-byte records
	 * per entry c holding a name pointer at 4+12c, a data offset at 8+12c and a compressed size at
	 * 12+12c; names are NUL-terminated and searched in unsigned byte order.
	 */
	private static byte m_fileTable[];
	/**
	 * Contents of data000.bin, big-endian: the record count at byte 4, then per record c an
	 * archive number at 12+12c, an entry index at 16+12c and a name pointer at 20+12c.
	 */
	private static byte m_DetchFileTable[];
	/**
	 * Worked as 0x40 plus 0x40 per block, so 3 blocks give 0x100; loadFile treats offsets below
	 * this as header reads.
	 */
	private static int  m_ArcsvHeaderSize;				// FF2_DATA.binのヘッダーサイズ
	private static int  m_ArcsvBlockNum;				// FF2_DATA.binのブロックファイル数
	private static int  m_ArcsvBlock_Offset_t[];		// FF2_DATA.binのブロックファイルのオフセット値
	private static String m_ArcsvBlock_Name_t[];		// FF2_DATA.binのブロックファイルのファイル名

	/**
	 * Each encoded region uses this base plus the region's byte offset in the OBB file as its key.
	 */
	static final  int ENCODE_KEY = 0x04655753;			// OBB暗号化キー値

	static final int TABLE_FILE_COUNT = 0;				// ファイルの数
	static final int TABLE_FILE_NANE  = 4;				// ファイル名のオフセットアドレス
	static final int TABLE_FILE_POS   = 8;				// 圧縮ファイルのファイル位置
	static final int TABLE_FILE_SIZE  = 12;				// 圧縮ファイルのファイルサイズ

	/**
	 * The stride equals the 12-byte record size, so in m_fileTable record 2's name pointer sits at
	 * 4 + 2*12 = 28.
	 */
	static final int TABLE_PITCH = TABLE_FILE_SIZE;		// テーブルのデータ単位

	/**
	 * セーブデータファイルを作成
	 * @param size 作成ファイルのサイズ
	 * @param context Context
	 */
	public static void createSaveFile( int size, Context context, FF2AppModeEnum ff2AppMode ) {
		DebugLog.d("FF2FileAccessor", "createSaveFile(" + size + ")");
		FileOutputStream fileOutputStream = null;
		try {
			// Any other mode leaves the stream null, so the write throws and is traced and no
			// file is written.
			if( ff2AppMode == FF2AppModeEnum.FF2_STANDALONE )
				fileOutputStream = context.openFileOutput("SAVEDATA.SAV", Context.MODE_WORLD_READABLE);
			else if ( ff2AppMode == FF2AppModeEnum.FF2_PORTAL )
				fileOutputStream = new FileOutputStream( new File( ResourceDownload.getAppFileSubDir( context ) +"/SAVEDATA.SAV" ) );
			// Writes size zero bytes, so the save file is created, or replaced, with zero-filled
			// content of that exact length.
			fileOutputStream.write(new byte[size]);
		} catch (Exception e) {
			MainActivity.trace("#### createSaveFile:" + e.toString());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	public String getSDCardRoot() {
		return Environment.getExternalStorageDirectory() + BootActivity.RESOURCE_DIR;
	}
	
	/**
	 * データファイルのファイル検索テーブルを読み込み
	 * @return 正常終了ならtrue, それ以外false
	 */
	public static boolean initDetchFileTable( Context context, FF2AppModeEnum ff2AppMode) {
		DataInputStream dataInputStream000 = null;
		try {
			// A missing entry yields a null stream, and the available() call then throws and makes
			// this return false.
			dataInputStream000 = openObbInputStream("data" + "000" + ".bin", context, ff2AppMode);
			// The stream wraps an in-memory array, so available() is the whole decompressed entry
			// size.
			m_DetchFileTable = new byte[dataInputStream000.available()];
			for (int i = 0; i < m_DetchFileTable.length; i += dataInputStream000.read(m_DetchFileTable, i, m_DetchFileTable.length - i)) {}
			dataInputStream000.close();
			return true;
		} catch (Exception e) {
			MainActivity.trace("#### initDetchFileTable:" + e.toString());
		} finally {
			if (dataInputStream000 != null) {
				try {
					dataInputStream000.close();
				} catch (Exception e2) {
				}
			}
		}
		return false;
	}

	// ビッグエンディアンで4バイト読み込み
	private int ROM_S4_D(byte[] fileTable, int offset) {
		// Big-endian; bytes 00 00 01 02 give 258. The first byte needs no mask because shifting it
		// by 24 pushes any sign bits out.
		return (fileTable[0 + offset] << 24)
				| ((fileTable[1 + offset] & 0xFF) << 16)
				| ((fileTable[2 + offset] & 0xFF) << 8)
				| (fileTable[3 + offset] & 0xFF);
	}

	/**
	 * ファイル名を検索（data000.bin用）
	 * @param ptr0 比較値1
	 * @param ptr1 比較値2
	 * @return 見つかったファイル名、無い場合は空文字
	 */
	private String getResFileName(int ptr0, int ptr1) {
		// Binary search over the half-open range [min, file_num), keyed on the archive number and
		// then the entry index; it returns the record's name or "" when the table is unset or no
		// record matches.
		int file_num;
		int center;
		int min;
		int tmp0 = 0;
		int tmp1 = 0;
		if (m_DetchFileTable != null) {
			file_num = ROM_S4_D(m_DetchFileTable, TABLE_FILE_NANE);
			min = 0;
			while (file_num > min) {
				center = (min + file_num) / 2;
				tmp0 = ROM_S4_D(m_DetchFileTable, TABLE_FILE_SIZE + center * TABLE_PITCH);
				tmp1 = tmp0 - ptr0;
				if (tmp1 == 0) {
					tmp0 = ROM_S4_D(m_DetchFileTable, TABLE_FILE_SIZE + 4 + center * TABLE_PITCH);
					tmp1 = tmp0 - ptr1;
				}
				if (tmp1 == 0) {
					tmp0 = ROM_S4_D(m_DetchFileTable, TABLE_FILE_SIZE + 8 + center * TABLE_PITCH);
					int count = 0;
					// Names end at a NUL byte inside the table.
					while (m_DetchFileTable[tmp0 + count] != 0) {
						count++;
					}
					return new String(m_DetchFileTable, tmp0, count);
				} else if (tmp1 > 0) {
					file_num = center;
				} else {
					min = center + 1;
				}
			}
		}
		return "";
	}
	
	/**
	 * ファイル名を検索（data000.bin用）
	 * @param filename ファイル名
	 * @return テーブル内の位置、見つからない場合は0
	 */
	private int searchDetchFilePosition(String filename) {
		try {
			int file_num;
			int center;
			int min;
			int tmp = 0;
			int i;
			int result = 0;
			if (m_DetchFileTable != null) {
				file_num = ROM_S4_D(m_DetchFileTable, TABLE_FILE_NANE);
				// ファイル名→バイトコード
				byte[] fileNameByte = filename.getBytes();
				min = 0;
				while (file_num > min) {
					center = (min + file_num) / 2;
					// Name pointer of the middle record, an offset into the same table.
					tmp = ROM_S4_D(m_DetchFileTable, TABLE_FILE_SIZE + 8 + center * TABLE_PITCH);
					i = 0;
					int namecomp = 0;
					// Compares unsigned bytes until the first difference or the end of the
					// requested name.
					while(i < fileNameByte.length && namecomp == 0) {
						namecomp = (m_DetchFileTable[tmp + i] & 0xFF) - (fileNameByte[i] & 0xFF);
						i++;
					}
					if (namecomp == 0) {
						// When every byte matches, a non-NUL next table byte means the table name
						// is longer and so sorts after the request, which moves the upper bound
						// down.
						namecomp = m_DetchFileTable[tmp + fileNameByte.length] & 0xFF;
					}
					if (namecomp == 0) {
						// Points at the record's archive number; this value is at least 12, so 0
						// can mean not found.
						result = TABLE_FILE_SIZE + center * TABLE_PITCH;
						return result;
					} else if (namecomp > 0) {
						file_num = center;
					} else {
						min = center + 1;
					}
				}
			}
			return result;
		} catch (Exception e) {
			MainActivity.trace("#### searchDetchFilePosition:" + e.toString());
		}
		return 0;
	}


	private byte[] loadDetchFileEntry(String fileEntryName, Context context, FF2AppModeEnum ff2AppMode) {
		DebugLog.d("FF2FileAccessor", "loadDetchFileEntry(" + fileEntryName + ")");
		DataInputStream dataInputStream = null;
		GZIPInputStream gzipInputStream = null;
		try {
			int detchsize;
			int position = searchDetchFilePosition(fileEntryName);
			if (position == 0) {
				return null;
			}
			int detchnum = ROM_S4_D(m_DetchFileTable, position);
			position += 4;
			int fileentry = ROM_S4_D(m_DetchFileTable, position);
			// Archive name from three decimal digits: 7 gives "data007.bin" and 123 gives
			// "data123.bin".
			String obbfilename = ("data" +
					(detchnum / 100) + (detchnum / 10) % 10 + detchnum % 10 + ".bin");
			dataInputStream = openObbInputStream(obbfilename, context, ff2AppMode);
			// The archive holds a 4-byte word followed by one 4-byte start offset per entry, and
			// each entry ends where the next begins; for entry 2 this skips 12 bytes and reads the
			// offsets stored at 12 and 16.
			dataInputStream.skip((fileentry + 1) * 4);
			int filepoint = dataInputStream.readInt();
			int fileend = dataInputStream.readInt();
			// 最上位bitを無視した位置までスキップする
			dataInputStream.skip((filepoint & 0x7FFFFFFF) - fileentry * 4 - 12);
			detchsize = fileend - filepoint;
			byte[] binData = new byte[detchsize];
			int count = 0;
			while (count < binData.length) {
				count += dataInputStream.read(binData, count, binData.length - count);
			}
			dataInputStream.close();
			byte[] binBuff = null;
			// A block holds a 4-byte big-endian uncompressed length followed by a gzip stream, the
			// same layout unzip reads.
			dataInputStream = new DataInputStream(new ByteArrayInputStream(binData));
			int readSizeInt = dataInputStream.readInt();
			binBuff = new byte[readSizeInt];
			gzipInputStream = new GZIPInputStream(dataInputStream);
			int readSize = 0;
			while (readSize < readSizeInt) {
				readSize += gzipInputStream.read(binBuff, readSize, readSizeInt - readSize);
			}
			return binBuff;
		} catch (Exception e) {
			MainActivity.trace("#### loadDetchFileEntry:" + e.toString());
		}
		finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Exception e2) {
				}
			}
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (Exception e2) {
				}
			}
		}
		return null;
	}

	/**
	 * Little-endian; bytes 02 01 00 00 give 258.
	 */
	private static int ROM_S4(byte[] fileTable, int offset) {
		return fileTable[0 + offset] & 0xFF
				| ((fileTable[1 + offset] & 0xFF) << 8)
				| ((fileTable[2 + offset] & 0xFF) << 16)
				| ((fileTable[3 + offset] & 0xFF) << 24);
	}
	/**
	 * 	FF2_DATA.binのヘッダ情報を取得する
	 * @param context
	 * @return 正常終了ならtrue, それ以外false
	 */
	public static boolean loadArcsvBlock(Context context, FF2AppModeEnum ff2AppMode) {
		DebugLog.d("FF2FileAccessor", "loadArcsvBlock()");
		try {
			int offset = 0;
			DataInputStream dataInputStream = openObbInputStream("ff2_data.bin", context, ff2AppMode);
			byte[] fileTable = new byte[dataInputStream.available()];
			for (int i = 0; i < fileTable.length; i += dataInputStream.read(fileTable, i, fileTable.length - i)) {}
			dataInputStream.close();
			byte buf[] = new byte[0x20];
			// The block count is stored at byte 4 of ff2_data.bin.
			m_ArcsvBlockNum = ROM_S4(fileTable, 4);
			// A 0x40-byte header, then one 0x40-byte record per block: a 4-byte offset, another
			// 4-byte word and a 0x38-byte name field.
			m_ArcsvHeaderSize = 0x40 + m_ArcsvBlockNum * (4 + 4 + 0x38);
			offset = 0x40;
			m_ArcsvBlock_Offset_t = new int [m_ArcsvBlockNum];
			m_ArcsvBlock_Name_t = new  String [m_ArcsvBlockNum];
			
			for(int i = 0; i < m_ArcsvBlockNum; i++) {
				m_ArcsvBlock_Offset_t[i] = ROM_S4(fileTable, offset);				// ファイル位置
				// Skips the offset and the following word to reach the name field.
				offset +=  4 + 4;
				int j;
				// Copies at most 0x20 name bytes up to the first NUL; buf is reused, but only its
				// first j bytes form the name.
				for(j = 0; j < buf.length; j++) {
					if(fileTable[offset + j] != 0) {
						buf[j] = fileTable[offset + j];
					} else {
						break;
					}
				}
				m_ArcsvBlock_Name_t[i] = new String(buf, 0, j);
				// Example: block 0 starts at 0x40 with its name at 0x48, and block 1 starts at
				// 0x80.
				offset += 0x38;
			}
			return true;
		} catch (Exception e) {
			MainActivity.trace("#### loadArcsvBlock:" + e.toString());
		}
		return false;
	}

	/**
	 * 	ファイルをオープンする
	 * @param fileName ファイル名
	 */
	public void openFile(String fileName){
		// Does no I/O; a missing name only shows up on the first size or load call.
		m_FileName = fileName;
		m_SeekOffset = 0;				// シークオフセットの初期化
	}

	/**
	 * 	ファイルをシークする
	 */
	public int seekFile(int seekOffset, int whence, Context context, FF2AppModeEnum ff2AppMode) {
		switch( whence ) {
		case 0:		// SEEK_SET
            m_SeekOffset = seekOffset;
            break;
		case 1:		// SEEK_CUR
			m_SeekOffset += seekOffset;
			break;
		case 2:		// SEEK_END
			// SEEK_END opens and decompresses the whole entry to learn its size. No case clamps
			// the offset, so negative or past-end values are stored as given.
			m_SeekOffset = seekOffset + this.getFileSize(context, ff2AppMode);
			break;
		default:
			break;
		}
		return m_SeekOffset;
	}

	/**
	 *	ファイルを閉じる
	 */
	public void closeFile() {
		m_FileName = null;
		m_SeekOffset = 0;
	}

	/**
	 * 	ファイルの合計サイズを取得する
	 * @param context
	 * @return ファイルサイズ、失敗時は0
	 */
	public int getFileSize(Context context, FF2AppModeEnum ff2AppMode) {
		DebugLog.d("FF2FileAccessor", "getFileSize(" + m_FileName + ")=====");
		InputStream is = null;
		int size = 0;
		FileInputStream fis = null;
		try {
			// An OBB entry's size is its full decompressed length, because the stream wraps an
			// in-memory array; a missing entry throws here and gives 0.
			if (!m_FileName.startsWith("/")) {
				is = openObbInputStream(m_FileName, context, ff2AppMode);
				size = is.available();
			}
			// 記録領域から読み込み.
			else {
				fis = new FileInputStream(m_FileName);
				// availableメソッドで読み込み可能なバイト数を取得.
				size = fis.available();
			}
		} catch (Exception e) {
			MainActivity.trace("#### getFileSize:" + e.toString());
			size = 0;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					size = 0;
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					size = 0;
				}
			}
		}
		return size;
	}

	/**
	 * 	ファイルの指定サイズ分ロードする
	 * @param size 指定サイズ
	 * @return 読み込んだバイナリデータ
	 * @throws IOException
	 */
	private byte[] loadFileFromLocal(int size) throws IOException {
		DebugLog.d(
				"FF2FileAccessor",
				"loadFileFromLocal(" + size + ")" +
						" m_FileName=" + m_FileName +
						" m_SeekOffset=" + m_SeekOffset +
						" m_ArcsvHeaderSize=" + m_ArcsvHeaderSize);
		byte[] d = null;
		FileInputStream fis = null;
		try {
			// Reads size bytes starting at m_SeekOffset; any failure returns null, so loadFile
			// leaves the offset unchanged.
			fis = new FileInputStream(m_FileName);
			d = new byte[size];
			// シークオフセット位置を設定
			fis.skip(m_SeekOffset);
			for (int i = 0; i < d.length; i += fis.read(d, i, d.length - i));
			// ストリームを閉じる
			fis.close();
		} catch (Exception e) {
			d = null;
			MainActivity.trace("#### loadFileFromLocal:" + e.toString());
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		// 読み込んだバイナリデータを返す
		return d;
	}

	/**
	 * ff2_data.binの先頭サイズを読み込む
	 * @param size 指定サイズ
	 * @param context Context
	 * @return 読み込んだバイナリデータ
	 * @throws IOException
	 */
	private byte[] loadArcHeaderSize(int size, Context context, FF2AppModeEnum ff2AppMode) throws IOException {
		DebugLog.d(
				"FF2FileAccessor",
				"loadArcHeaderSize(" + size + ")" +
						" m_FileName=" + m_FileName +
						" m_SeekOffset=" + m_SeekOffset +
						" m_ArcsvHeaderSize=" + m_ArcsvHeaderSize);
		byte[] d = null;
		InputStream is = null;
		try {
			is = openObbInputStream(m_FileName, context, ff2AppMode);
			// バッファ生成
			d = new byte[size];
			// シークオフセット位置を設定
			is.skip(m_SeekOffset);
			for (int i = 0; i < d.length; i += is.read(d, i, d.length - i));
		} catch (Exception e) {
			MainActivity.trace("#### loadArcHeaderSize:" + e.toString());
			d = null;
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return d;
	}

	/**
	 * ff2_data.binからロードする.
	 * @param size 指定サイズ
	 * @param context Context
	 * @return 読み込んだバイナリデータ
	 * @throws IOException
	 */
	private byte[] loadFileFromFF2DataBin(int size, Context context, FF2AppModeEnum ff2AppMode) throws IOException {
		DebugLog.d(
				"FF2FileAccessor",
				"loadFileFromFF2DataBin(" + size + ")" +
						" m_FileName=" + m_FileName +
						" m_SeekOffset=" + m_SeekOffset +
						" m_ArcsvHeaderSize=" + m_ArcsvHeaderSize);
		try {
			// A block is found only when the offset equals its start exactly; size is ignored and
			// the whole decompressed block is returned. An offset inside a block throws and
			// returns null.
			for (int i = 0; i < m_ArcsvBlockNum; i++) {
				if (m_ArcsvBlock_Offset_t[i] == m_SeekOffset) {
					return loadDetchFileEntry(m_ArcsvBlock_Name_t[i], context, ff2AppMode);
				}
			}
			throw new Exception("target file NotFound!");
		} catch (Exception e) {
			MainActivity.trace("#### loadFileFromFF2DataBin:" + e.toString());
		}
		return null;
	}

	/**
	 * OBBからロード
	 * @param size 指定サイズ
	 * @param context Context
	 * @return 読み込んだバイナリデータ
	 * @throws IOException
	 */
	private byte[] loadFileFromObb(int size, Context context, FF2AppModeEnum ff2AppMode) throws IOException {
		DebugLog.d(
				"FF2FileAccessor",
				"loadFileFromObb(" + size + ")" +
						" m_FileName=" + m_FileName +
						" m_SeekOffset=" + m_SeekOffset +
						" m_ArcsvHeaderSize=" + m_ArcsvHeaderSize);
		
		byte[] d = null;
		InputStream is = null;
		try {
			is = openObbInputStream(m_FileName, context, ff2AppMode);
			// バッファ生成
			d = new byte[size];
			// シークオフセット位置を設定
			is.skip(m_SeekOffset);
			for (int i = 0; i < d.length; i += is.read(d, i, d.length - i));
		} catch (Exception e) {
			MainActivity.trace("#### loadFileFromObb:" + e.toString());
			d = null;
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return d;
	}

	/**
	 * 	ファイルの指定サイズ分ロードする
	 * @param size 指定サイズ
	 * @return 読み込んだバイナリデータ
	 * @throws Exception
	 */
	public byte[] loadFile(int size, Context context, FF2AppModeEnum ff2AppMode) throws Exception {
		DebugLog.d("FF2FileAccessor", "loadFile(" + size + ")=====");
		byte[] d = null;
		// Example: after openFile("ff2_data.bin") with a 0x100 header, seeking 0 and loading 0x100
		// bytes returns the header, while seeking to a block's start offset returns that block.
		if (m_FileName.startsWith("/")) {
			d = loadFileFromLocal(size);
		} else if (m_FileName.equals("ff2_data.bin")){
			if (m_SeekOffset < m_ArcsvHeaderSize) {
				d = loadArcHeaderSize(size, context, ff2AppMode);
			} else {
				d = loadFileFromFF2DataBin(size, context, ff2AppMode);
			}
		} else {
			d = loadFileFromObb(size, context, ff2AppMode);
		}
		// 読み込めた場合はシーク位置を進める
		if (d != null) {
			// Advances by the requested size, not by the returned length, which for a block can
			// differ.
			m_SeekOffset += size;
		}
		return d;
	}

	/**
	 * 	ファイル全体をロードする.
	 * @param filename ファイル名
	 * @return 読み込んだバイナリデータ
	 */
	public static byte[] loadFileFirect(String filename, Context context, FF2AppModeEnum ff2AppMode) {
		DebugLog.d("FF2FileAccessor", "loadFileFirect(" + filename + ")=====");
		byte[] d = null;
		InputStream is = null;
		try {
			is = openObbInputStream(filename, context, ff2AppMode);
			// バッファ生成
			d = new byte[is.available()];
			for (int i = 0; i < d.length; i += is.read(d, i, d.length - i));
		} catch (Exception e) {
			DebugLog.d("FF2FileAccessor", "loadFileFirect(" + filename + ") #### :" + e.toString());
			MainActivity.trace("#### laodFile:" + e.toString());
			d = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					d = null;
				}
			}
		}
		return d;
	}
	
	/**
	 * 	アセットのファイルサイズを取得する
	 * @param filename ファイル名
	 * @param context Context
	 * @return ファイルサイズ、失敗時は0
	 */
	public static int getFileSizeAsset(String filename, Context context) {
		DebugLog.d("FF2FileAccessor", "getFileSizeAsset(" + filename + ")=====");
		InputStream is = null;
		int size;
		try {
			is = context.getResources().getAssets().open(filename);
			// availableメソッドで読み込み可能なバイト数を取得.
			size = is.available();
		} catch (Exception e) {
			size = 0;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					size = 0;
				}
			}
		}
		return size;
	}
	
	/**
	 * 	アセットのファイル全体をロードする
	 * @param filename ファイル名
	 * @param context Context
	 * @return 読み込んだバイナリデータ
	 */
	public static byte[] loadFileAsset(String filename, Context context) {
		DebugLog.d("FF2FileAccessor", "loadFileAsset(" + filename + ")");
		byte[] d = null;
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(filename);
			// availableメソッドで読み込み可能なバイト数を取得.
			int size = is.available();
			d = new byte[size];
			for (int i = 0; i < d.length; i += is.read(d, i, d.length - i));
		} catch (Exception e) {
			MainActivity.trace("#### loadFileAsset:" + e.toString());
			d = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					d = null;
				}
			}
		}
		return d;
	}

	/**
	 * zipで圧縮されたバイナリデータを解凍する
	 * @param in 圧縮されたバイナリデータ
	 * @return 解凍されたデータ
	 */
	private static byte[] unzip(byte[] in) {
		DataInputStream dataInputStream = null;
		GZIPInputStream gzipInputStream = null;
		try {
			dataInputStream = new DataInputStream(new ByteArrayInputStream(in));
			byte[] out = null;
			// Expects a 4-byte big-endian uncompressed length before the gzip data; any error
			// returns null.
			int readSizeInt = dataInputStream.readInt();
			out = new byte[readSizeInt];
			gzipInputStream = new GZIPInputStream(dataInputStream);
			int readSize = 0;
			while (readSize < readSizeInt) {
				readSize += gzipInputStream.read(out, readSize, readSizeInt - readSize);
			}
			return out;
		} catch (Exception e) {
			return null;
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Exception e) {
				}
			}
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * ファイル検索テーブルを読み込み
	 * @return 正常終了ならtrue, それ以外false
	 */
	public static boolean initFileTable(Context context) {
		InputStream is = null;
		try {
			String obbFile = ResourceDownload.getObbFilePath(context);
			DebugLog.d("FF2FileAccessor", "obb file : " + obbFile);
			// Kept to compare with the length stored in the header.
			int size = (int) new File( obbFile ).length();
			
			is = new FileInputStream( obbFile );
			byte[] temp = new byte[16];
			for (int i = 0; i < temp.length; i += is.read(temp, i, temp.length - i));
			// The header is stored encoded; this transforms temp in place before its words are
			// read.
			MainActivity.encodeGP(temp, ENCODE_KEY);
			// Rejects files whose first decoded word is not the expected marker.
			if (ROM_S4(temp, 0) != 0x31435241) {
				return false;
			} else if (size != ROM_S4(temp, 4)) {
				return false;
			} else {
				int file_head = ROM_S4(temp, 8);
				m_fileTable = new byte[ROM_S4(temp, 12)];
				// Sixteen header bytes were already read, so this reaches the table start at
				// file_head.
				is.skip(file_head - 16);
				for (int i = 0; i < m_fileTable.length; i += is.read(m_fileTable, i, m_fileTable.length - i));
				// The table's key is the base plus its file offset.
				MainActivity.encodeGP(m_fileTable, ENCODE_KEY + file_head);
				// If decompression fails the table becomes null, and every later lookup then
				// reports not found.
				m_fileTable = unzip(m_fileTable);
			}
			return true;
		} catch (Exception e) {
			MainActivity.trace("#### initFileTable:" + e.toString());
		} finally {
			if( is != null ) {
				try {
					is.close();
				} catch (Exception e2) {
				}
			}
		}
		return false;
	}
	
	/**
	 * ファイル名を検索
	 * @param filename ファイル名
	 * @return テーブル内の位置、見つからない場合は0
	 */
	private static int searchFileEntryPosition(String filename) {
		try {
			int file_num;
			int center;
			int min;
			int tmp = 0;
			int i;
			int result = 0;
			if (m_fileTable != null) {
				DebugLog.d("FF2FileAccessor", "loadFileEntry(" + filename + ")");
				// Same search as searchDetchFilePosition but little-endian, with the count at byte
				// 0 and name pointers at 4+12c.
				file_num = ROM_S4(m_fileTable, TABLE_FILE_COUNT);
				// ファイル名→バイトコード
				byte[] fileNameByte = filename.getBytes();
				min = 0;
				while (file_num > min) {
					center = (min + file_num) / 2;
					tmp = ROM_S4(m_fileTable, TABLE_FILE_NANE + center * TABLE_PITCH);
					i = 0;
					int namecomp = 0;
					while(i < fileNameByte.length && namecomp == 0) {
						namecomp = (m_fileTable[tmp + i] & 0xFF) - (fileNameByte[i] & 0xFF);
						i++;
					}
					if (namecomp == 0) {
						namecomp = m_fileTable[tmp + fileNameByte.length] & 0xFF;
					}
					if (namecomp == 0) {
						// Points at the data offset, at least 8, so 0 can mean not found.
						result = TABLE_FILE_POS + center * TABLE_PITCH;
						return result;
					} else if (namecomp > 0) {
						file_num = center;
					} else {
						min = center + 1;
					}
				}
			}
			return result;
		} catch (Exception e) {
			MainActivity.trace("#### searchFileEntryPosition:" + e.toString());
		}
		return 0;
	}

	/**
	 * ファイル名を検索
	 * @param filename ファイル名
	 * @param context Context
	 * @return 解凍されたファイルデータ
	 * @throws Exception
	 */
	private static byte[] loadFileEntry(String filename, Context context) throws Exception {
		DebugLog.d("FF2FileAccessor", "loadFileEntry : " + filename);
		DataInputStream dataInputStream = null;
		try {
			int fileOffset = 0;
			int position = searchFileEntryPosition(filename);
			if (position == 0) {
				return null;
			}
			
			// Opens the OBB file afresh on every lookup.
			dataInputStream = new DataInputStream( new FileInputStream(ResourceDownload.getObbFilePath(context)) );
			
			fileOffset = ROM_S4(m_fileTable, position);
			dataInputStream.skip( fileOffset );
			byte[] binData = new byte[ROM_S4(m_fileTable, position + 4)];
			
	        for (int i = 0; i < binData.length; i += dataInputStream.read(binData, i, binData.length - i));
	        
			// Example: an entry at offset 0x2000 is decoded with ENCODE_KEY + 0x2000.
			MainActivity.encodeGP(binData, ENCODE_KEY + fileOffset);
			return unzip(binData);
		} catch (Exception e) {
			MainActivity.trace("#### loadFileEntry:" + e.toString());
			return null;
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * OBBファイルからファイルを読み込み、ストリームとして返す.
	 * @param filename ファイル名
	 * @param context Context
	 * @return 読み込んだファイルのストリーム、見つからない場合はnull
	 * @throws Exception
	 */
	private static DataInputStream openObbInputStream(String filename, Context context, FF2AppModeEnum ff2AppMode) throws Exception {
		// OBBファイルから読み込む.
		byte[] obbFileData = loadFileEntry(filename, context);
		// Callers use the stream at once, so a missing name surfaces as an exception in their own
		// catch blocks.
		if (obbFileData == null) {
			return null;
		}
		return new DataInputStream( new ByteArrayInputStream( obbFileData ) );
	}
	
}
