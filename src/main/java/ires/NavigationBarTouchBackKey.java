/*
 * Keeps one process-wide back-key touch flag. Each read and write locks the same object, so any
 * thread sees the latest value.
 */
package ires;

public class NavigationBarTouchBackKey {	
	static Object touchSyncObj = new Object();
	static boolean m_touchBackKey = false;
	//ボタンタッチの取得
	public static boolean getTouchBackKey(){
		synchronized(touchSyncObj)
		{
			return m_touchBackKey;
		}
	}
	//ボタンタッチのセット	
	public static void setTouchBackKey(boolean state){
		synchronized(touchSyncObj)
		{
			m_touchBackKey = state;
		}
	}
	//ボタンタッチのリセット
	public static void resetTouchBackKey(){
		setTouchBackKey( false );
	}
}
