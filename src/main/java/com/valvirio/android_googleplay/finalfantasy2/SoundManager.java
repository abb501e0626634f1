/*
 * Plays game sound on 14 numbered ports, each of which can hold one MediaPlayer and one SoundPool
 * stream, with its own left/right volume and a state of 0 stopped, 1 playing or 2 paused. play()
 * first stops the port. It then either replays a clip already loaded into the SoundPool, or writes
 * the clip's bytes to a cache file and plays that file through a new MediaPlayer. Short clips that
 * do not loop are also loaded into the SoundPool, keyed by filename, so later plays take the fast
 * path once onLoadComplete clears their pending entry. The pool keeps at most 15 loaded clips,
 * evicts the least recently played one, and is rebuilt after sample ids reach 250.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

//
// サウンド
//
class SoundManager implements MediaPlayer.OnCompletionListener, SoundPool.OnLoadCompleteListener {

	//
	// メンバ、定数
	//
	
	private static final int FF2_SOUND_PORT_MAX	     = 14;									// サウンド項目数
	private static final int FF2_BGM_PORT_MAX		 = 2;									// バックグラウンドミュージックの項目数
	private static final int FF2_SE_PORT_MAX		 = FF2_SOUND_PORT_MAX - FF2_BGM_PORT_MAX;	// サウンドエフェクトの項目数
	
	/**
	 * At most 5 SoundPool streams play at once. When more than 15 clips are loaded, gcSoundPool
	 * evicts one. A sample id of 250 or more marks the pool for a rebuild before the next load.
	 */
	private static final int MANAGER_SE_POOL_MAX      = 5;
	private static final int MANAGER_SE_LOAD_MAX      = 15;
	private static final int MANAGER_SE_ID_MAX        = 250;
	
	/**
	 * Clips of at most this many bytes that do not loop are cached in the SoundPool; larger or
	 * looping clips use only MediaPlayer.
	 */
	private static final int MANAGER_SOUND_BORDER_LENGTH = 22000;

	MediaPlayer sound[] = new MediaPlayer[FF2_SOUND_PORT_MAX];						// 再生音源
	SoundPool soundPool;
	float volume[][] = new float[FF2_SOUND_PORT_MAX][2];							// 出力ボリューム
	/**
	 * 0 stopped, 1 playing, 2 paused; onCompletion sets a finished one-shot port back to 0.
	 */
	int state[] = new int[FF2_SOUND_PORT_MAX];										// 再生ステート
	/**
	 * Maps a filename to its SoundPool sample id.
	 */
	HashMap<String, Integer> seList = new HashMap<String, Integer>();
	/**
	 * Stream id returned by soundPool.play for each port, reset to 0 by stop().
	 */
	int sePlay[] = new int[FF2_SOUND_PORT_MAX];
	/**
	 * Sample ids whose load has been issued but has not yet completed.
	 */
	HashMap<Integer, PostSE> sePostList = new HashMap<Integer, PostSE>();
	/**
	 * Maps a sample id to the time in ms it was last loaded or played; gcSoundPool uses it to find
	 * the oldest clip.
	 */
	HashMap<Integer, Long> seUpdateTimeList = new HashMap<Integer, Long>();
	int nowSoundId = 0;
	boolean soundPoolResetFlg = false;

	private FF2FileManager m_fileMgr;
	
	//
	// コンストラクタ
	// @param  fileMgr ファイルマネージャ
	//
	SoundManager(FF2FileManager fileMgr) {
		m_fileMgr = fileMgr;
		
        // サウンドの初期化
		for(int i = 0; i < volume.length; i++) {
			// Both channels start at full volume, 1.0.
			volume[i][1] = volume[i][0] = 1.0f;
		}

		if(soundPool == null) {
			initSoundPool();			
		}
	}
	
	private void initSoundPool() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {			    
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
			soundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(MANAGER_SE_POOL_MAX)
				.build();
		}
		else {
			soundPool = new SoundPool(MANAGER_SE_POOL_MAX, AudioManager.STREAM_MUSIC, 0);
		}
		soundPool.setOnLoadCompleteListener(this);
	}

	/**
	 * Clears the nowSoundId counter and every map keyed by sample id, because a new pool's ids
	 * have no relation to the old pool's ids.
	 */
	private void releaseSoundPool()
	{
		soundPool.release();
		soundPool = null;
		nowSoundId = 0;
		seList.clear();
		seUpdateTimeList.clear();
		sePostList.clear();
	}
	
	//
	// リソースをすべて開放する
	// @param  void
	//
	public void release(){
		if (soundPool != null){
			// Each port's player is stopped and released too.
			for(int i = 0; i < sound.length; i++) {
				stop(i);
			}
			soundPool.release();
		}
		soundPool = null;
		
		if (seList != null){
			seList.clear();
		}
		seList = null;
	}
	
	//
	// 再生終了通知受け取り
	// @param  mp 再生が終了したプレイヤー
	//
	public synchronized void onCompletion(MediaPlayer mp){
		// Only non-looping players register this listener, so a port returns to 0 only when a
		// one-shot clip ends.
		for(int i = 0; i < sound.length; i++) {
			if(mp == sound[i]){
				mp.setOnCompletionListener(null);
				state[i] = 0;
			}
		}
	}		
	
	/**
	 * The entry is removed whatever the status, which lets the next play() of this clip use the
	 * pool path. data.time is when load() was issued, so the logged value is the load duration.
	 */
	public void onLoadComplete (SoundPool soundPool, int sampleId, int status) {
		PostSE data = sePostList.get(sampleId);
		DebugLog.d("SoundManager", "se load play loadstatus:" + status + " convtime:" + (System.currentTimeMillis() - data.time) + "  channel:" + data.channel + " soundId:" + sampleId + " soundPlayId:" + (-1));

		sePostList.remove(sampleId);
	}

	//
	// 再生
	// @param  port 再生ポート
	//
	public synchronized void play(int port, String filename, boolean loop, Context context) {
		long playStartTime = System.currentTimeMillis();
		this.stop(port);
		try {
			File file;
			byte dataBuffer[];
			boolean soundCacheFlg = false;
			// ロード中のサウンドは再ロードしない
			boolean soundLoadFlg = sePostList.containsKey(seList.get(filename));
				
			if (seList.containsKey(filename) && !soundLoadFlg) {
				// サウンドプールに存在していたのでそこから再生
				int soundId = seList.get(filename);
				// For SoundPool, a loop count of -1 repeats the sample until stop(), as a looping
				// MediaPlayer does.
				int playId = soundPool.play(soundId, volume[port][0], volume[port][1], 1, loop ? -1 : 0, 1f);
				long playTime = System.currentTimeMillis();
				sePlay[port] = playId;
				seUpdateTimeList.put(soundId, System.currentTimeMillis());
				DebugLog.d("SoundManager", "se play channel:" + port + " soundId:" + soundId + " soundPlayId:" + playId + " time:" + (playTime - playStartTime));
				return;
			} else {
				// For example, filename "hit" reads sound/hit.ogg; a null buffer ends the call
				// without playing anything.
				dataBuffer = FF2FileManager.loadFileFirect("sound/" + filename + ".ogg", context, MainActivity.FF2_APP_MODE);
				if (dataBuffer == null) {
					return;
				}

				// Example: a 15000-byte non-looping clip is written to a file named after the
				// clip, such as soundhit.ogg, so the pool can load it later. A 30000-byte or
				// looping clip on port 3 overwrites sound3.ogg, which stop() deletes.
				if (dataBuffer.length <= MANAGER_SOUND_BORDER_LENGTH && loop == false) {
					if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_STANDALONE) {
						file = new File(MainActivity.m_MyActivity.getCacheDir(), "sound" + filename + ".ogg");
					} else if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_PORTAL) {
						file = new File(ResourceDownload.getAppCacheFileSubDir(MainActivity.m_MyActivity), "sound" + filename + ".ogg");
					} else {
						file = null;
					}
					soundCacheFlg = true;
				} else {
					if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_STANDALONE) {
						file = new File(MainActivity.m_MyActivity.getCacheDir(), "sound" + port + ".ogg");
					} else if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_PORTAL) {
						file = new File(ResourceDownload.getAppCacheFileSubDir(MainActivity.m_MyActivity), "sound" + port + ".ogg");
					} else {
						file = null;
					}
				}
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// The bytes must be on disk because both MediaPlayer and SoundPool are given a
				// file descriptor rather than a buffer.
				fos.write(dataBuffer);
			} catch(Exception e) {
				return;
			} finally {
				try {
					fos.close();
				} catch(Exception e) {}
			}

			MediaPlayer snd = null;
			// サウンドデータの生成
			try {
				snd = new MediaPlayer();
				FileInputStream fis = new FileInputStream(file);
				try {
					// MediaPlayer keeps its own reference to the descriptor, so closing the stream
					// right after this call does not cut playback.
					snd.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			} catch(Exception e) {
				DebugLog.d("SoundManager", "bgm Exception channel:" + port + " filename:" + filename + " available:" + dataBuffer.length);
				snd.release();
				return;
			}
			
			// 再生を開始する
			snd.prepare();
			snd.setVolume(volume[port][0], volume[port][1]);
			snd.setLooping(loop);
			// Looping players never complete, so only one-shot players are watched.
			if (loop == false) {
				snd.setOnCompletionListener(this);
			}
			snd.start();
			
			long playTime = System.currentTimeMillis();
			
			DebugLog.d("SoundManager", "bgm play channel:" + port + " filename:" + filename + " available:" + dataBuffer.length + " loadtime:" + (playTime-playStartTime));
			
			// 再生後処理
			sound[port] = snd;
			state[port] = 1;	
	
			// The MediaPlayer above covers this first play while the pool load runs alongside it.
			// The load is skipped while an earlier load of the same clip is still pending, so no
			// clip is loaded twice.
			if (soundCacheFlg && !soundLoadFlg) {
				// The flag was set by an earlier load whose id reached 250. Rebuilding forgets
				// every cached clip, and each one is loaded again on its next play.
				if (soundPoolResetFlg) {
					DebugLog.d("SoundManager", "se reset");
					releaseSoundPool();
					initSoundPool();					
					soundPoolResetFlg = false;
				}
				
				FileInputStream fis = new FileInputStream(file);
				// load() returns at once; onLoadComplete fires later with this same id.
				int soundId = soundPool.load(fis.getFD(), 0, dataBuffer.length, 1);				
				fis.close();
				long loadTime = System.currentTimeMillis();
				PostSE data = new PostSE(port, loop, loadTime);
				sePostList.put(soundId, data);
				nowSoundId = soundId;
				seList.put(filename, soundId);
				seUpdateTimeList.put(soundId, loadTime);
				// Only sets the flag; the rebuild happens before the next pool load.
				if (nowSoundId >= MANAGER_SE_ID_MAX) { 
					soundPoolResetFlg = true;
				}
				DebugLog.d("SoundManager", "se load channel:" + port + " soundId:" + soundId + " available:" + dataBuffer.length + " loadtime:" + (loadTime - playStartTime));
				gcSoundPool();
			}
		} catch(Exception e) {
			return;
		}
	}
	
	//
	// 停止
	// @param  port 再生ポート
	//
	public synchronized void stop(int port){
		try {
			MediaPlayer snd = sound[port];
			state[port] = 0; // とりあえず0にしておく
			if(snd != null){
				File file = null; 
				snd.setOnCompletionListener(null);
				snd.release();
				sound[port] = null;
				
				// キャッシュファイル削除
				if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_STANDALONE) {
					file = new File(MainActivity.m_MyActivity.getCacheDir(), "sound" + port + ".ogg");
				} else if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_PORTAL) {
					file = new File(ResourceDownload.getAppCacheFileSubDir(MainActivity.m_MyActivity), "sound" + port + ".ogg");
				}
				file.delete();
		   }
			state[port] = 0;
		} catch(Exception e) {
		}
   		// サウンドエフェクトの処理
		soundPool.stop(sePlay[port]);
		sePlay[port] = 0;
	}
	
	//
	// 一時停止
	// @param  port 再生ポート
	// @param  一時停止有効無効
	//
	public synchronized void pause(int port, boolean on){	
		// サウンド項目の場合
		MediaPlayer snd = sound[port];
		if(snd != null){
			if(on){
				snd.pause();
				state[port] = 2;
			} else {
				snd.start();
				state[port] = 1;
			}
		}

   		// サウンドエフェクトの処理
		if(on){
			soundPool.pause(sePlay[port]);
			// Set after the player branch, so the port's state follows the call even when only a
			// pool stream exists.
			state[port] = 2;
		} else {
			soundPool.resume(sePlay[port]);
			state[port] =1;
		}
	}
	
	//
    // 一時停止
    // @param 一時停止有効無効
    //
    public synchronized void pauseAll(boolean on){
    	for(int i = 0; i < sound.length; i++) {
			// Pausing affects every port, but resuming affects only ports still at state 1.
			// pauseAll never changes state, so a port paused through pause() (state 2) stays
			// paused.
			if(on || state[i] == 1){
				// サウンド項目の場合
				MediaPlayer snd = sound[i];
				if(snd != null){
					if(on){
						snd.pause();
					} else {
						snd.start();
					}
				}

		   		// サウンドエフェクトの処理
				if(on){
					soundPool.pause(sePlay[i]);
				} else {
					soundPool.resume(sePlay[i]);
				}
			}
		}
    }
	
	
	//
	// ボリューム設定
	// @param  port 再生ポート
	//
	public synchronized void setVolume(int port, float left, float right){
		// The stored volume also applies to the next play() on this port.
		volume[port][0] = left;
		volume[port][1] = right;
		// サウンド項目の場合
		if (sound[port] != null){
			sound[port].setVolume(left, right);
		}
		// サウンドエフェクトの処理
		soundPool.setVolume(sePlay[port], left, right);
	}
	
	//
	// サウンドの状態をチェックする
	// @param  port 再生ポート
	//
	public synchronized int getState(int port){
		return state[port];
	}
	
	/**
	 * Once more than 15 clips are tracked, evicts the one with the smallest time: it unloads it
	 * from the pool, drops its filename mapping and deletes its cache file. It runs after each new
	 * load, so the count goes back to 15.
	 */
	private void gcSoundPool() {
		if (seUpdateTimeList.size() <= MANAGER_SE_LOAD_MAX) {
			return;
		}
		long oldest = Long.MAX_VALUE;
		int removeSoundId = -1; 
		for (int soundId : seUpdateTimeList.keySet()) {
			long time = seUpdateTimeList.get(soundId);
			if (oldest > time) {
				oldest = time;
				removeSoundId = soundId;
			}
		}
		soundPool.unload(removeSoundId);	
		seUpdateTimeList.remove(removeSoundId);
		for (String filename : seList.keySet()) {
			if (seList.get(filename) == removeSoundId) {
				seList.remove(filename);
				File file = null;
				if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_STANDALONE) {
					file = new File(MainActivity.m_MyActivity.getCacheDir(), "sound" + filename + ".ogg");
				} else if (MainActivity.FF2_APP_MODE == MainActivity.FF2AppModeEnum.FF2_PORTAL) {
					file = new File(ResourceDownload.getAppCacheFileSubDir(MainActivity.m_MyActivity), "sound" + filename + ".ogg");
				}
				file.delete();
				// Leaving the loop right after the removal keeps the iteration from continuing
				// over the changed key set.
				break;
			}
		}
		DebugLog.d("SoundManager", "se unload soundId:" + removeSoundId);
	}

	/**
	 * Record of a pending pool load: the port, the loop flag and the time load() was issued,
	 * looked up in onLoadComplete by sample id.
	 */
	class PostSE {
		PostSE(int channel, boolean loop, long time) {
			this.channel = channel;
			this.loop = loop;
			this.time = time;
		}
		int channel;
		boolean loop;
		long time;
	}
	
}
