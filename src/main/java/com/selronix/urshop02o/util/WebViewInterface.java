/*
 * Exposes methods that JavaScript in a WebView can call to drive the native app. Most calls cast
 * the static MainActivity.mContext and either forward to a MainActivity method or show, hide or
 * reload one of its panel fields. A few act directly on the Activity given to the constructor:
 * back, finish, toasts, resource strings and ACTION_VIEW intents. Device reads (phone number,
 * account email) return an empty string instead of null. Image upload needs two calls in order,
 * img_upload_form and then img_upload_send, each going through
 * WebViewImageUploadHelper.getInstance.
 */
package com.selronix.urshop02o.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.selronix.urshop02o.Common;
import com.selronix.urshop02o.MainActivity;
import com.selronix.urshop02o.R;

import java.io.File;

public class WebViewInterface {

	public static final int GOOGLE_STT = 1001;
	private int mSelectedIndex;
	@SuppressWarnings("unused")
	private Intent mIntent;
	private WebView mAppView;
	private Activity mContext;
	private TelephonyManager mTelephonyManager;
	private String mSttTargetId;

	public static final int REQUEST_SETTING = 2001;

	/**
	 * The Activity is the Context for toasts, resource lookups and startActivity. The
	 * TelephonyManager is fetched once here and reused by getPhoneNumber.
	 */
	public WebViewInterface(Activity c, WebView view) {
		mAppView = view;
		mContext = c;
		mTelephonyManager = (TelephonyManager) 
				mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Same setup as the two-argument constructor, and it also keeps the supplied Intent.
	 */
	public WebViewInterface(Activity c, WebView view, Intent intent) {
		mAppView = view;
		mContext = c;
		mTelephonyManager = (TelephonyManager) 
				mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mIntent = intent;
	}
	
	@JavascriptInterface
	public void back() {
		// Routes a script-side back through the Activity's own back handling, so it behaves like
		// the hardware back key.
		mContext.onBackPressed();
	}
	
	@JavascriptInterface
	public void finish() {
		mContext.finish();
	}
	
	@JavascriptInterface
	public String getPhoneNumber() {
	    // getLine1Number can return null, so null becomes "" and script always receives a string.
	    String telephone = mTelephonyManager.getLine1Number();
	    if (telephone == null)
	    	telephone = "";
	    return telephone;
	}

	@JavascriptInterface
	public void APP_toast(int display_time, String toast_msg){
		// Only 0 selects the long duration; any other value, such as 1 or -1, gives the short
		// toast.
		if(display_time == 0)
			Toast.makeText(mContext, toast_msg, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(mContext, toast_msg, Toast.LENGTH_SHORT).show();
	}
	
	
	@JavascriptInterface
	public String getSttTargetId() {
		return mSttTargetId;
	}
	
	@JavascriptInterface
	public String getEmail() {
	    // Checked only in the last fallback branch, against the first account's name.
	    String regExp = "([_0-9a-zA-Z-]+[_a-z0-9-.]{1,})@([a-z0-9-]{2,}.[a-z0-9]{1,}.[a-z0-9]{1,})*";
		String retEmail = null;
	    String gmail = null;
	    String daum = null;
	    String hanmail = null;
	    String naver = null;
	    Account[] accounts = AccountManager.get(mContext).getAccounts();        
	    // Keeps the first account name containing each of four fixed substrings. The null checks
	    // ignore later matches for the same substring, and one name can fill several slots.
	    for (Account c : accounts) {
        	if (c.name.contains("gmail") && gmail == null)
        		gmail = c.name;
	    	if (c.name.contains("daum") && daum == null)
	    		daum = c.name;
	    	if (c.name.contains("hanmail") && hanmail == null)
	    		hanmail = c.name;
	    	if (c.name.contains("naver") && naver == null)
	    		naver = c.name;
	    }
	    // Priority follows this chain, not account order. For accounts [A matching the fourth
	    // substring, B matching the first], B is returned. If none match, the first account is
	    // used only when it fits regExp. Otherwise, including when there are no accounts, "" is
	    // returned.
	    if (gmail != null)
	    	retEmail = gmail;
	    else if (daum != null)
	    	retEmail = daum;
	    else if (hanmail != null)
	    	retEmail = hanmail;
	    else if (naver != null)
	    	retEmail = naver;
	    else if (accounts.length > 0 && accounts[0].name.matches(regExp))
	    	retEmail = accounts[0].name;
	    else
	    	retEmail = "";
	    return retEmail;
	}
	
	/**
	 * 이미지 등록은 img_upload_form 으로 업로드 form 을 먼저 open 한 다음
	 * img_upload_send 를 이용해서 실제 전송하도록 한다.
	 **/
	@JavascriptInterface
	public Uri img_upload_form(String forder, String tmp_file_name){
		// First upload step: the helper opens the form for the given folder and temp file name.
		// The return value is always null, so script gets nothing back.
		WebViewImageUploadHelper uploadHelper = WebViewImageUploadHelper.getInstance(mContext, mAppView);
		uploadHelper.open(forder, tmp_file_name);
		return null;
	}
	
	@JavascriptInterface
	public File img_upload_send(String params){
		// Second upload step. params goes to the helper unchanged, and the return value is always
		// null.
		WebViewImageUploadHelper uploadHelper = WebViewImageUploadHelper.getInstance(mContext, mAppView);
		uploadHelper.send(params);
		return null;
	}
	
	
	/******************************************** APP에서만 사용할 Javascript 함수들 *********************************************************/
	
	@JavascriptInterface
	public void gotoUrl(String fn_url) {
		// Alias that forwards to APP_gotoUrl.
		APP_gotoUrl(fn_url);
	}
	
	@JavascriptInterface
	public void APP_gotoUrl(String fn_url) {
		((MainActivity)(MainActivity.mContext)).APP_gotoUrl(fn_url);
	}
	
	
	/**
	 * Shows the push-log panel and hides the bottom, left and right panels so they don't stay
	 * visible with it.
	 */
	@JavascriptInterface
	public void push_log() {
		((MainActivity) MainActivity.mContext).var_webview_bottom.hide();
		((MainActivity) MainActivity.mContext).var_webview_push_log.show();
		((MainActivity) MainActivity.mContext).var_webview_left.hide();
		((MainActivity) MainActivity.mContext).var_webview_right.hide();
		
		Log.d("mylog", "푸시로그 레이어 show()");
	}
	
	@JavascriptInterface
	public void APP_page_all_reload() {
		((MainActivity)(MainActivity.mContext)).APP_page_all_reload();
	}
	
	@JavascriptInterface
	public void APP_login() {
		((MainActivity)(MainActivity.mContext)).APP_login();
	}
	
	@JavascriptInterface
	public void APP_inweb_url(String title, String fn_url) {
		((MainActivity)(MainActivity.mContext)).APP_inweb_url(title, fn_url);
	}

	@JavascriptInterface
	public void APP_outweb_url(String title, String fn_url) {
		((MainActivity)(MainActivity.mContext)).APP_outweb_url(title, fn_url);
	}
	
	@JavascriptInterface
	public void APP_map_view(String title, String str_map_x, String str_map_y, String str_zoom) {
		// Non-numeric strings throw NumberFormatException here, before MainActivity is reached.
		double map_x = Double.parseDouble(str_map_x);
		double map_y = Double.parseDouble(str_map_y);
		int zoom = Integer.parseInt(str_zoom);
		((MainActivity)(MainActivity.mContext)).APP_map_view(title, map_x, map_y, zoom);
	}
	
	@JavascriptInterface
	public void APP_map_select_form(String fn_addr_str, String fn_map_x, String fn_map_y) {
		((MainActivity)(MainActivity.mContext)).APP_map_select_form(fn_addr_str, fn_map_x, fn_map_y);
	}
	
	@JavascriptInterface
	public void APP_urshop02o_vicinity_shop(String map_return_type) {
		((MainActivity)(MainActivity.mContext)).APP_urshop02o_vicinity_shop(map_return_type);
	}
	
	@JavascriptInterface
	public void approval_exec(String solution_type, String jumun_idx) {

		// Opens the second approval step outside the WebView, in whatever app handles ACTION_VIEW.
		// solution_type and jumun_idx are concatenated into the query as given.
		Intent myIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://shop.example/credite_card/APP_approval_step2.php?solution_type=" +solution_type+ "&tmp_jumun_idx=" +jumun_idx));
		mContext.startActivity(myIntent);
	}
	
	
	@JavascriptInterface
	public void APP_map_address() {
		((MainActivity)(MainActivity.mContext)).var_mMap.show("view");
	}
	
	/**
	 * Loads the site host plus MainActivity.app_main_url into the main panel, then hides the
	 * bottom panel.
	 */
	@JavascriptInterface
	public void gotoHome() {
		((MainActivity) MainActivity.mContext).var_webview_main.go_url("http://shop.example" + ((MainActivity)(MainActivity.mContext)).app_main_url);
		((MainActivity) MainActivity.mContext).var_webview_bottom.hide();
	}
	
	@JavascriptInterface
	public void APP_home() {
		((MainActivity)(MainActivity.mContext)).APP_home();
	}
	
	@JavascriptInterface
	public void APP_submenu_hide(String fn_webview_name) {
		// Names must match exactly. An unknown name does nothing, and a null name throws
		// NullPointerException.
		if ( fn_webview_name.equals("APP_BOTTOM_MENU") ) {
			((MainActivity) MainActivity.mContext).var_webview_bottom.hide();
		} else if ( fn_webview_name.equals("APP_LEFT_MENU") ) {
			((MainActivity) MainActivity.mContext).var_webview_left.hide();
		} else if ( fn_webview_name.equals("APP_RIGHT_MENU") ) {
			((MainActivity) MainActivity.mContext).var_webview_right.hide();
		} else if ( fn_webview_name.equals("APP_RIGHT1_PAGE") ) {
			((MainActivity) MainActivity.mContext).var_webview_right1_page.hide();
		} else if ( fn_webview_name.equals("APP_RIGHT2_PAGE") ) {
			((MainActivity) MainActivity.mContext).var_webview_right2_page.hide();
		} else if ( fn_webview_name.equals("APP_RIGHT3_PAGE") ) {
			((MainActivity) MainActivity.mContext).var_webview_right3_page.hide();
		} else if ( fn_webview_name.equals("APP_RIGHT4_PAGE") ) {
			((MainActivity) MainActivity.mContext).var_webview_right4_page.hide();
		} else if ( fn_webview_name.equals("APP_OUTSITE_PAGE") ) {
			((MainActivity) MainActivity.mContext).var_webview_outsite_page.hide();
		} else if ( fn_webview_name.equals("APP_LOGIN") ) {
			((MainActivity) MainActivity.mContext).var_webview_login.hide();
		}
	}
	
	@JavascriptInterface
	public void APP_my_gps_search(String fn_webview_name, String fn_javascript_name) {
		((MainActivity)(MainActivity.mContext)).APP_my_gps_search(fn_webview_name, fn_javascript_name);
	}

	
	@JavascriptInterface
	public void APP_reload() {
		((MainActivity)(MainActivity.mContext)).APP_reload();
	}
	
	// APP_reload 용도의 짧은 refresh 함수
	@JavascriptInterface
	public void refresh() {
		APP_reload();
	}
	

	@JavascriptInterface
	public void app_close() {
		// 메세지박스 그려서 종료 물어보기 /////////
		String dialog_msg = mContext.getResources().getString(R.string.msg_shutdown);
		// The confirm and cancel labels become the dialog's two buttons, and "Shutdown" is passed
		// to dialog_dual along with them.
		String but1 = mContext.getResources().getString(R.string.word_confirm);
		String but2 = mContext.getResources().getString(R.string.word_cancel);
		((MainActivity)(MainActivity.mContext)).dialog_dual(dialog_msg, but1, but2, "Shutdown", null);
	}
	
	@JavascriptInterface
	public void APP_default_browser(String og_url) {
		
		String go_url = og_url;
		  
		  // A path starting with "/" is made absolute on the site host, so "/a.php" becomes host +
		  // "/a.php". Any other string is used as given.
		  if( og_url.startsWith("/") == true ) {
			  go_url = "http://shop.example" + og_url;
		  }

		  Intent intent = new Intent(Intent.ACTION_VIEW);
		  intent.setData(Uri.parse(go_url));
		  mContext.startActivity(intent);
	}
	
	@JavascriptInterface
	public void APP_minishop_admin() {
		// Common.DEVICE_ID is appended as the deviceuid query value of the admin URL.
		String go_url = "https://shop.example/admin_om/?app_auto_login_yn=1&deviceuid=" + Common.DEVICE_ID;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(go_url));
		mContext.startActivity(intent);
	}
	
	@JavascriptInterface
	public void APP_popup_close() {
		((MainActivity)(MainActivity.mContext)).APP_popup_close();
	}
	
	@JavascriptInterface
	public void APP_intro_close() {
		((MainActivity)(MainActivity.mContext)).APP_intro_close();
	}
	
	@JavascriptInterface
	public void navigationRefresh() {
		((MainActivity) MainActivity.mContext).var_webview_bottom.reload();
	}
	
	/**
	 * Returns the main panel to the main URL, loads the bottom panel again and resends device
	 * information with false.
	 */
	@JavascriptInterface
	public void resurrection() {
		((MainActivity) MainActivity.mContext).var_webview_main.go_url("http://shop.example" + ((MainActivity)(MainActivity.mContext)).app_main_url);
		((MainActivity) MainActivity.mContext).var_webview_bottom.load();
		((MainActivity)(MainActivity.mContext)).sendDeviceInfomationToServer(false);
	}
	
	@JavascriptInterface
	public void deviceRegister(String getSw){
		// Only the exact string "true" gives true. "TRUE", "1" and null all give false, and null
		// is safe here because equals is called on the literal.
		boolean sw = ("true".equals(getSw))?true:false;
		
		// Device information is sent only when checkNetwork passes; otherwise a single-button
		// dialog shows the network error string.
		if( ((MainActivity)(MainActivity.mContext)).checkNetwork() ){
			((MainActivity)(MainActivity.mContext)).sendDeviceInfomationToServer(sw);
		}else{
			// 단말기 정보를 서버에 등록시 네트워크 불안정한상태라 메세지 출력
			String dialog_msg = mContext.getResources().getString(R.string.error_networkDisconnect);
			((MainActivity)(MainActivity.mContext)).dialog_single(dialog_msg);
		}
	}
	
} // end of Class WebViewInterface
