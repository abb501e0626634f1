/*
 * Static bridge that Unity-side code calls to build and read org.json data and to drive one
 * UnityWebview instance. Init or setActivity must run first: the stored Activity is handed to the
 * WebView calls and is used to post openURL onto the UI thread. openWebView creates the WebView
 * and keeps it in a shared static field that the remaining WebView methods read; most of them
 * return quietly while it is null, but four dereference it directly. The JSON helpers that can
 * raise JSONException catch and print it, then return either the container they were given or a
 * caller-supplied default.
 */
package ires;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.View;

import ires.WebView.UnityWebview;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webview接続のブリッジとして機能します。
 * 本クラスを経由してWebviewの機能をUnity側から呼び出します。
 *
 */
public class WebViewConnect {
	//デバッグ用：DPrintでログ出力するのかのフラグ
	static final boolean DEBUG = true;

	/**
	 * Set by each openWebView call and null until the first one; every WebView method below reads
	 * this single shared reference.
	 */
	static UnityWebview m_webView;//参照するWebviewオブジェクト
	/**
	 * Passed to the WebView on open, close, hide, scale and move, and used for runOnUiThread, so
	 * it must be set before openWebView.
	 */
	public static Activity FF_Activity;//Bridgeとして使うActivity
	private static ConnectivityManager m_connectivityManager;
	/**
	 * Last offset passed to setWindowManagerOffset, kept here as well as forwarded to
	 * UnityWebview.
	 */
	public static int get_offset_x=0;
	public static int get_offset_y=0;

	public static void setActivity(Activity _usingActivity)
	{
		FF_Activity = _usingActivity;
	}

	/** Init
	* Activityを設定し、ConnectivityManagerを取得します。
	* @param _usingActivity	接続したActivity */
	public static void Init(Activity _usingActivity)
	{
		setActivity(_usingActivity);
		
		m_connectivityManager = (ConnectivityManager)_usingActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/** 受け取った文字列をUTF-8エンコードしなおします。 */
	public static String convertToUTF8(String _inStr)
	{
		try {
			// Encodes to UTF-8 bytes and decodes them with the same charset, so well-formed text
			// comes back equal to the input. A null input throws NullPointerException, and
			// getPollWebViewMessage, getLinkURLWebView and jsonParseString test for null before
			// calling.
			_inStr = new String(_inStr.getBytes("UTF-8"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support; if this branch ever ran, the
			// input would be returned unchanged.
			e.printStackTrace();
		}
		
		
		return _inStr;
	}
	

	/** [json]Jsonデータの作成
	* @param 	_inStr 元文字列
	* @return 	作成されたJsonデータオブジェクト
	* 		 	失敗時はnullを返す
	*/
	public static JSONObject createJson(String _inStr){
		_inStr = convertToUTF8(_inStr);
		JSONObject obj = null;
		try {
			// Text that is not a JSON object, for example "[1,2]", throws here; the trace is
			// printed and null is returned, so callers must check the result before handing it to
			// the setters or parsers.
			obj = new JSONObject(_inStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}

	/** [json]Jsonデータ操作：文字列の書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueString(JSONObject _obj,String _valName, String _setVal){
		
		_valName = convertToUTF8(_valName);
		_setVal = convertToUTF8(_setVal);
		try {
			// accumulate puts the value when the name is new, but on a repeated name it turns the
			// entry into an array. For example, writing "a" = "x" and then "a" = "y" yields
			// {"a":["x","y"]}, not an overwrite.
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return _obj;
	}
	
	/** [json]Jsonデータ操作：ブール値の書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueBoolean(JSONObject _obj,String _valName, boolean _setVal){
				try {
			// Same accumulate rule as jsonSetValueString; here the name is used as given, without
			// convertToUTF8.
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj;
	}
	
	/** [json]Jsonデータ操作：整数の書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueInt(JSONObject _obj, String _valName, int _setVal){
		
		try {
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj;
	}
	
	/** [json]Jsonデータ操作：倍精度整数の書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueLong(JSONObject _obj, String _valName, long _setVal){
		try {
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj;
	}
	
	/** [json]Jsonデータ操作：単精度浮動小数点の書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueFloat(JSONObject _obj, String _valName, float _setVal){
		
		try {
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj;
	}


	/** [json]Jsonデータ操作：倍精度浮動小数点の書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueDouble(JSONObject _obj, String _valName, double _setVal){
		
		try {
			// org.json rejects NaN and infinite numbers with JSONException, so such a value leaves
			// _obj unchanged and only a stack trace is printed; the float setter behaves the same
			// way.
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj;
	}

	/** [json]Jsonデータ操作：JSONオブジェクトの書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueJSONObject(JSONObject _obj, String _valName, JSONObject _setVal){
		
		try {
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj;
	}
	
	/** [json]Jsonデータ操作：JSON配列の書き込み
	* @param _obj 			書き込み先Jsonオブジェクト
	* @param _valName 		書き込むJSON変数の名前
	* @param _setVal 		書き込むJSON変数の値
	* @return 	更新された_obj
	*/
	public static JSONObject jsonSetValueJSONArray(JSONObject _obj, String _valName, JSONArray _setVal){
		try {
			_obj.accumulate(_valName, _setVal);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj;
	}
	
	//JsonArrayのインスタンス作成
	public static JSONArray createJSONArray(){
		return new JSONArray();
	}
	
	//JsonArrayのObjectの登録
	public static JSONArray jsonArrayAddObject(JSONArray _objArr, Object _add){
		// put appends at the end, so elements keep the order of the calls; the same array is
		// returned so calls can be chained.
		_objArr.put(_add);
		return _objArr;
	}
	
	//JsonArrayの整数の登録
	public static JSONArray jsonArrayAddInt(JSONArray _objArr, int _add){
		_objArr.put(_add);
		return _objArr;
	}
	
	//JsonArrayのJsonObjectの登録
	public static JSONArray jsonArrayAddJSONObject(JSONArray _objArr, JSONObject _addObj){
		_objArr.put(_addObj);
		return _objArr;
		
	}
	
	
	/**
	 * Jsonデータのエクスポート：文字列
	 * 
	 * Param
	 * 	_obj : 変換対象のJsonオブジェクト	
	 * 	
	 * Return
	 * 		Json文字列
	 */
	public static String jsonToString(JSONObject _obj){
		// Produces compact JSON text without indentation, suitable for passing back to Unity as a
		// single string.
		return _obj.toString();
	}
	
	/**
	 * Jsonデータの変換機能 ： 整数へ
	 * 
	 * Param
	 * 	_obj : 変換対象のJsonオブジェクト
	 * 	_keyName : 取得するキー名
	 * 	_retVal : 取得失敗時の値
	 * 	
	 * Return
	 * 		変換された整数値
	 */
	public static int jsonParseInt(JSONObject _obj, String _keyName, int _retVal){
		int returnValue = _retVal;
		
		try {
			// getInt also coerces numeric strings and truncates doubles; for example "42" yields
			// 42 and 3.9 yields 3. A missing key or a non-numeric value throws, and _retVal is
			// returned instead.
			returnValue = _obj.getInt(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return returnValue;
	}
	
	public static long jsonParseLong(JSONObject _obj, String _keyName, long _retVal){
		long returnValue = _retVal;
		try {
			returnValue = _obj.getLong(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return returnValue;

	}
	
	public static boolean jsonParseBool(JSONObject _obj, String _keyName, boolean _retVal){
		boolean returnValue = _retVal;
		try {
			returnValue = _obj.getBoolean(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	public static float jsonParseFloat(JSONObject _obj, String _keyName, float _retVal){
		double returnValue = _retVal;
		try {
			// org.json has no float getter, so the value is read as a double and narrowed on
			// return; for example 0.1 becomes 0.1f.
			returnValue = _obj.getDouble(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return (float)returnValue;
	}
	
	public static double jsonParseDouble(JSONObject _obj, String _keyName, double _retVal){
		double returnValue = _retVal;
		try {
			returnValue = _obj.getDouble(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	public static JSONObject jsonParseJSON(JSONObject _obj, String _keyName, JSONObject _retVal){
		JSONObject returnValue = _retVal;
		try {
			// Only a nested object qualifies; a string that merely contains JSON text throws, and
			// _retVal is returned.
			returnValue = _obj.getJSONObject(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	public static JSONArray jsonParseJSONArray(JSONObject _obj, String _keyName, JSONArray _retVal){
		JSONArray returnValue = _retVal;
		try {
			returnValue = _obj.getJSONArray(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	public static JSONObject jsonArrayParseJSONObject(JSONArray _obj, int _index, JSONObject _retVal){
		JSONObject returnValue = _retVal;
		
		try {
			// An index outside 0..length()-1 or an element that is not an object throws, and
			// _retVal is returned.
			returnValue = _obj.getJSONObject(_index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	
	/**
	 * Jsonデータの変換機能 ： 文字列へ
	 * 
	 * Param
	 * 	_obj : 変換対象のJsonオブジェクト
	 * 	_keyName : 取得するキー名
	 * 	_retVal : 取得失敗時の値
	 * 	
	 * Return
	 * 		変換された文字列
	 */
	public static String jsonParseString(JSONObject _obj, String _keyName, String _retVal){
		String returnValue = _retVal;
		try {
			// getString converts non-string values with String.valueOf; for example a stored 5 is
			// returned as "5".
			returnValue = _obj.getString(_keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	
		// On a missing key, _retVal goes through convertToUTF8 too; a null default comes back as
		// null.
		return (returnValue == null) ? null : convertToUTF8(returnValue);
		
	}
	
	//子供の数を返す
	public static int jsonChildrenNum(JSONObject _obj){
		return _obj.length();
	}
	public static int jsonArrayChildrenNum(JSONArray _obj){
		return _obj.length();
	}
	
	/**
	 * ログ出力関連
	 * 
	 */
	public static void DPrint(String _str)
	{
		if(DEBUG)
		{
			// Writes at debug level under the tag "LIFE"; nothing is logged while DEBUG is false.
			Log.d("LIFE", _str);
		}
	}


	/**
	 *  Webview機能
	 *
	 */


	/**
	 * openWebViewで表示します。
	 * _htmlが</html>を含まない場合は<html><body>で囲んで表示します。
	 */
	public static void openWebView(final String _url, final String _html, final int _x, final int _y, final int _width, final int _height, final float _sc)
	{
		Log.i("WebView", "openWebView java 成功");

		// Each call replaces the previous reference with a new WebView; the earlier one is not
		// closed here.
		m_webView = UnityWebview.createObject();
		m_webView.setInstance(m_webView, FF_Activity);

		// Declared final and assigned exactly once in each branch so the anonymous Runnable below
		// can capture it.
		final String _html2;
		// Null or empty HTML becomes "" and is passed on together with _url.
		if ((_html == null) || (_html.length() <= 0)) {
			_html2 = "";
		} else {
			// Fragments are wrapped; for example "<p>Hi</p>" becomes
			// "<html><body><p>Hi</p></body></html>", while text already containing "</html>" is
			// passed unchanged.
			if (!_html.contains("</html>")) {
				_html2 = "<html><body>" + _html + "</body></html>";
			} else {
				_html2 = _html;
			}
		}


		// View の操作は UIスレッド で行う必要があるので runOnUiThread で実行する.

		FF_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This runs later on the UI thread, so openWebView returns before openURL has been
				// called.
				Log.i("WebView", "openURL");
				//WebviewのOpen
				m_webView.openURL(_url, _html2, _x, _y, _width, _height, UnityWebview.GPU_RENDER_TYPE_ON, "", true, _sc, FF_Activity);
			}
		});
	}

	/**
	 * 現在WebViewを表示中かどうか
	 */
	public static boolean isWebView()
	{
		// Reports false before the first openWebView; after that the WebView's own state decides.
		if(m_webView == null){
			return false;
		}else {
			return m_webView.isWebView();
		}
	}
	/**
	 * Webviewを閉じます
	 */
	public static void closeWebView()	{
		if (!isWebView()){
			return;
		}
		// Reached only when isWebView is true, so a call with no WebView or with one already
		// closed does nothing.
		m_webView.closeURL(FF_Activity);
	}



	/**
	 * WebViewのURLをUnity側に受け渡します
	 */
	public static String getURLWebView(){
		// m_webView is dereferenced without a null check here and in the next three methods, so
		// they require openWebView to have run first; a null URL would also throw inside
		// convertToUTF8.
		return convertToUTF8(m_webView.getURL());
	}

	/**
	 * linkURLをUnity側から設定します。
	 */
	public static void setURLWebView(final String _url){
		m_webView.setLinkURL(_url);
	}


	/**
	 * WebViewからの返答を取得して、Unity側に渡します。
	 * 	Return	WebViewで返された情報を戻します。
	 */
	public static String getPollWebViewMessage(){
		String message = m_webView.getPollWebViewMessage();
		// A null message is returned as null rather than passed to convertToUTF8.
		return (message == null) ? null : convertToUTF8(message);
	}


	/**
	 * WebViewがURLを取得済みかどうかを返します。
	 */
	public static boolean isGotURLWebView()
	{
		return m_webView.isGotURL();
	}
	/**
	 * linkURLを渡します。
	 * 未設定または空の場合はnullを返します。
	 */
	public static String getLinkURLWebView(){
		if (m_webView == null){
			return null;
		}
		String str = m_webView.getLinkURL();
		// Null and empty are both reported as null, so the Unity side needs a single check.
		if((str == null) || (str.length() <= 0)){
			return null;
		}
		return convertToUTF8(str);
	}


	/**
	 * WevViewの表示非表示を行います。
	 * 
	 * @param _set	true:非表示 false:表示
	 */
	public static void setHideWebView(boolean _set)
	{
		if (m_webView == null){
			return;
		}
		// Passing true hides the view and false shows it again.
		m_webView.hideView(_set,FF_Activity);
	}



	/**
	 * webviewの描画位置を指定する変数を初期化します
	 */
	public static void initTransformWebView(){
		if (m_webView == null){
			return;
		}
		m_webView.initTransform();
	}

	/**
	 * webviewの描画位置の変数を更新します。
	 */
	public static void updateTransformWebView(){

		if (m_webView == null){
			return;
		}
		m_webView.updateTransform();


	}

	/**
	 * 拡縮率を設定します
	 * @param _x 拡縮率
	 * @param _y 拡縮率
	 */
	public static void setScaleWebView(float _x, float _y){
		if (m_webView == null){
			return;
		}
		m_webView.setScale(_x, _y,FF_Activity);
	};

	/**
	 * webviewの描画位置を変更します
	 * @param _x 描画位置（左上座標系）
	 * @param _y 描画位置 （左上座標系）
	 */
	public static void setTranslateWebView( int _x,  int _y){
		if (m_webView == null){
			return;
		}
		m_webView.setTranslate(_x, _y,FF_Activity);
	}

	//WindowsManagerのスクリーン座標オフセット値を設定する
	public static void setWindowManagerOffset( int _x,  int _y){
		get_offset_x = _x;
		get_offset_y = _y;
		// Forwarded to a static UnityWebview method, so the offset can be set before any WebView
		// exists.
		UnityWebview.setWindowManagerOffset(get_offset_x, get_offset_y);
	}

	public static void configurationChangedFlag(boolean mFlag){
		if (m_webView == null){
			return;
		}
		m_webView.configurationChangedFlag(mFlag);
	}
	// WindowsManagerのスクリーン座標の補正を行う
	public static void setOffset_ver2(){
		if (m_webView == null){
			return;
		}
		m_webView.setOffset_ver2(FF_Activity);
	};


	public static void onConfigurationChanged(Configuration newConfig){
		/* 横用 */
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			if( newConfig.getLayoutDirection() != View.LAYOUT_DIRECTION_LTR){
				newConfig.getLayoutDirection();
			}
		}
	}
	
	/**
	 * ネットワーク接続の有効無効をチェックする。
	 * @return 常に1
	 */
	public static int isNetworkEnable(){
		return 1;
	}

}
