/*
 * Builds the app screen as a stack of full-screen WebView layers in one FrameLayout, each loading
 * its own page from Common.SERVER_URL. The APP_ methods move between pages by showing, hiding,
 * reloading or pointing layers at new URLs. They also open dialogs, look up the last known
 * location and register the device with the server. Every layer is kept by name, in creation
 * order, in mLayers. APP_home and APP_page_all_reload walk that map, and APP_my_gps_search looks a
 * layer up in it by name. View work goes through runOnUiThread or the layer's own UI-thread
 * posting, so these methods can also be reached from a WebView JavaScript bridge thread.
 */
package com.selronix.urshop02o;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.selronix.urshop02o.util.WebViewImageUploadHelper;
import com.selronix.urshop02o.util.WebViewLayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainActivity extends Activity {

	/**
	 * Static reference to the most recently created instance, set first thing in onCreate.
	 */
	public static Context mContext;
	/**
	 * A relative path; WebViewLayer resolves a leading "/" against Common.SERVER_URL, so home
	 * loads SERVER_URL + "/".
	 */
	public String app_main_url = "/";

	public WebViewLayer var_webview_main, var_webview_bottom, var_webview_left, var_webview_right;
	public WebViewLayer var_webview_right1_page, var_webview_right2_page, var_webview_right3_page, var_webview_right4_page;
	public WebViewLayer var_webview_outsite_page, var_webview_login, var_webview_push_log, var_webview_popup, var_webview_intro;
	public WebViewLayer var_mMap;

	/**
	 * Insertion order matches the layer() call order in onCreate, so iteration visits layers in
	 * stacking order. A name that is not present yields null from get.
	 */
	Map<String, WebViewLayer> mLayers = new LinkedHashMap<>();
	private FrameLayout mFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Must be stored before sendDeviceInfomationToServer builds its query, which encodes this
		// value.
		Common.DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.ACCESS_FINE_LOCATION }, 0);

		// Created before any layer() call because layer() adds each view to this frame.
		mFrame = new FrameLayout(this);
		// Each layer starts hidden and begins loading at once. FrameLayout draws later children on
		// top, so the bottom, popup and intro layers added last begin above the rest.
		var_webview_main = layer("APP_MAIN", app_main_url);
		var_webview_left = layer("APP_LEFT_MENU", "/left.php");
		var_webview_right = layer("APP_RIGHT_MENU", "/right.php");
		var_webview_right1_page = layer("APP_RIGHT1_PAGE", "/right1.php");
		var_webview_right2_page = layer("APP_RIGHT2_PAGE", "/right2.php");
		var_webview_right3_page = layer("APP_RIGHT3_PAGE", "/right3.php");
		var_webview_right4_page = layer("APP_RIGHT4_PAGE", "/right4.php");
		var_webview_outsite_page = layer("APP_OUTSITE_PAGE", "/outsite.php");
		var_webview_login = layer("APP_LOGIN", "/login.php");
		var_webview_push_log = layer("APP_PUSH_LOG", "/push_log.php");
		var_mMap = layer("APP_MAP", "/map.php");
		var_webview_bottom = layer("APP_BOTTOM_MENU", "/bottom.php");
		var_webview_popup = layer("APP_POPUP", "/popup.php");
		var_webview_intro = layer("APP_INTRO", "/intro.php");
		// Only the bottom bar gets explicit params: 56 dp tall and anchored to the bottom; at
		// density 2.0 that is 112 px. The other layers keep FrameLayout's default full-size
		// params.
		var_webview_bottom.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (56 * getResources().getDisplayMetrics().density), Gravity.BOTTOM));
		setContentView(mFrame);

		// Each show() also brings its layer to the front, so this order leaves intro topmost, then
		// popup, bottom and main.
		var_webview_main.show();
		var_webview_bottom.show();
		var_webview_popup.show();
		var_webview_intro.show();
	}

	/**
	 * Hides, starts loading SERVER_URL + page_url, adds the view to the frame and registers it
	 * under name. A repeated name replaces the map entry, but the earlier view stays in the frame.
	 */
	private WebViewLayer layer(String name, String page_url) {
		WebViewLayer layer = new WebViewLayer(this, page_url);
		layer.hide();
		layer.load();
		mFrame.addView(layer);
		mLayers.put(name, layer);
		return layer;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the image request hands the Uri to the helper. A cancelled
		// pick leaves the helper's Uri null, since open() cleared it, so a later send does
		// nothing.
		if (requestCode == WebViewImageUploadHelper.REQUEST_IMAGE && resultCode == RESULT_OK)
			WebViewImageUploadHelper.setImage(data.getData());
	}

	public void APP_gotoUrl(String fn_url) {
		var_webview_main.go_url(fn_url);
	}

	public void APP_home() {
		// Hides every layer, main included; go_url then shows main again, so home leaves only the
		// main layer visible.
		for (WebViewLayer layer : mLayers.values())
			layer.hide();
		var_webview_main.go_url(app_main_url);
	}

	public void APP_reload() {
		var_webview_main.reload();
	}

	public void APP_page_all_reload() {
		for (WebViewLayer layer : mLayers.values())
			layer.reload();
	}

	public void APP_login() {
		// Reloads the login page from its configured path on every call before bringing it
		// forward.
		var_webview_login.load();
		var_webview_login.show();
	}

	public void APP_inweb_url(String title, String fn_url) {
		// The title is set on the UI thread; the URL goes to the right1 layer, which go_url also
		// shows.
		runOnUiThread(() -> setTitle(title));
		var_webview_right1_page.go_url(fn_url);
	}

	public void APP_outweb_url(String title, String fn_url) {
		runOnUiThread(() -> setTitle(title));
		var_webview_outsite_page.go_url(fn_url);
	}

	public void APP_popup_close() {
		var_webview_popup.hide();
	}

	public void APP_intro_close() {
		var_webview_intro.hide();
	}

	public void APP_map_view(String title, double map_x, double map_y, int zoom) {
		runOnUiThread(() -> setTitle(title));
		// show(mode) appends to "/map.php?mode=". For example, 127.5, 37.25 and zoom 3 give
		// "/map.php?mode=view&map_x=127.5&map_y=37.25&zoom=3".
		var_mMap.show("view&map_x=" + map_x + "&map_y=" + map_y + "&zoom=" + zoom);
	}

	public void APP_map_select_form(String fn_addr_str, String fn_map_x, String fn_map_y) {
		// Only the address is URL-encoded, so "a b" becomes "a%20b"; the coordinate strings are
		// inserted as given.
		var_mMap.show("select&addr=" + Uri.encode(fn_addr_str) + "&map_x=" + fn_map_x + "&map_y=" + fn_map_y);
	}

	public void APP_urshop02o_vicinity_shop(String map_return_type) {
		Location location = lastLocation();
		// Coordinates are appended only when a location is known: map_x is the longitude and map_y
		// the latitude.
		var_mMap.show("vicinity&map_return_type=" + map_return_type
				+ (location == null ? "" : "&map_x=" + location.getLongitude() + "&map_y=" + location.getLatitude()));
	}

	public void APP_my_gps_search(String fn_webview_name, String fn_javascript_name) {
		Location location = lastLocation();
		// With no known location, the method returns without touching any layer.
		if (location == null)
			return;
		WebViewLayer layer = mLayers.get(fn_webview_name);
		// Calls the page function with longitude then latitude; setPos at 127.0, 0.0 gives
		// "javascript:setPos(127.0, 0.0)".
		String script = "javascript:" + fn_javascript_name + "(" + location.getLongitude() + ", " + location.getLatitude() + ")";
		runOnUiThread(() -> layer.loadUrl(script));
	}

	private Location lastLocation() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Prefers the GPS fix and falls back to the network provider; returns null when neither
		// has one.
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void dialog_single(String msg) {
		runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.word_confirm, null).show());
	}

	public void dialog_dual(String msg, String but1, String but2, String action, String param) {
		// The positive button finishes the activity only when action is "Shutdown"; otherwise both
		// buttons just dismiss the dialog.
		runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton(but1, (dialog, which) -> {
					if ("Shutdown".equals(action))
						finish();
				})
				.setNegativeButton(but2, null).show());
	}

	public boolean checkNetwork() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// True only when an active network exists and reports connected.
		return info != null && info.isConnected();
	}

	public void sendDeviceInfomationToServer(boolean sw) {
		// Example with DEVICE_ID "dev1": SERVER_URL + "/device.php?deviceuid=dev1&sw=true".
		String url = Common.SERVER_URL + "/device.php?deviceuid=" + Uri.encode(Common.DEVICE_ID) + "&sw=" + sw;
		// The request runs off the UI thread because Android forbids network calls on the main
		// thread.
		new Thread(() -> {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// Reading the response code forces the GET to be sent; the response body is
				// ignored.
				conn.getResponseCode();
				conn.disconnect();
			} catch (IOException e) {
				Log.e("mylog", "단말기 등록 실패", e);
			}
		}).start();
	}

}
