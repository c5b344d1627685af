/*
 * Robolectric tests that drive MainActivity through a WebViewInterface bound to the main layer and
 * check the results: which URL each layer last loaded, visibility, titles, dialogs, started
 * intents and posted uploads. Each test gets a freshly built activity with a fixed server address
 * and ANDROID_ID. A custom WebView shadow captures postUrl calls, and a local HTTP server receives
 * device registration requests.
 */
package com.selronix.urshop02o;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.location.*;
import android.net.*;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.selronix.urshop02o.util.WebViewInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostShadow.class)
public class MainActivityTest {

	static final String SHOP = "http://shop.example", MAP = SHOP + "/map.php?mode=";
	MainActivity a;
	WebViewInterface b;

	@Implements(WebView.class)
	public static class PostShadow extends ShadowWebView {
		/**
		 * Static, so it outlives a single test; imageUpload resets it first.
		 */
		static String posted;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			posted = url + "?" + new String(data);
		}
	}

	@Before
	public void start() {
		// Reset before every test because the field is static and deviceRegister points it at a
		// local server.
		Common.SERVER_URL = SHOP;
		Application app = RuntimeEnvironment.getApplication();
		// Set before the activity is built, since onCreate copies ANDROID_ID into
		// Common.DEVICE_ID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		b = new WebViewInterface(a, a.var_webview_main);
	}

	static String url(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	static boolean shown(WebView view) {
		return view.getVisibility() == WebView.VISIBLE;
	}

	AlertDialog dialog() {
		// Runs queued main-looper tasks so a dialog shown from a posted task exists before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startShowsHome() {
		assertEquals(SHOP + "/", url(a.var_webview_main));
		assertEquals("dev1", Common.DEVICE_ID);
	}

	@Test
	public void navigation() {
		b.gotoUrl("/goods.php");
		assertEquals(SHOP + "/goods.php", url(a.var_webview_main));
		b.APP_home();
		assertEquals(SHOP + "/", url(a.var_webview_main));
		// After home, only the main layer is visible; the intro shown at startup is hidden.
		assertTrue(shown(a.var_webview_main) && !shown(a.var_webview_intro));
		b.refresh();
		b.APP_page_all_reload();
		b.navigationRefresh();
		assertEquals(2, shadowOf(a.var_webview_main).getReloadInvocations());
		assertEquals(2, shadowOf(a.var_webview_bottom).getReloadInvocations());
		b.back();
		assertTrue(a.isFinishing());
	}

	@Test
	public void layers() {
		b.push_log();
		assertTrue(shown(a.var_webview_push_log) && !shown(a.var_webview_bottom));
		// Each named layer is forced visible, then hidden by name through the bridge.
		for (String name : new String[] { "APP_BOTTOM_MENU", "APP_LEFT_MENU", "APP_RIGHT_MENU", "APP_RIGHT1_PAGE",
				"APP_RIGHT2_PAGE", "APP_RIGHT3_PAGE", "APP_RIGHT4_PAGE", "APP_OUTSITE_PAGE", "APP_LOGIN" }) {
			a.mLayers.get(name).show();
			b.APP_submenu_hide(name);
			assertFalse(name, shown(a.mLayers.get(name)));
		}
		b.APP_login();
		b.APP_inweb_url("공지", "/notice.php");
		b.APP_outweb_url("바깥", "http://other.example/");
		assertTrue(shown(a.var_webview_login) && shown(a.var_webview_right1_page));
		assertEquals("http://other.example/", url(a.var_webview_outsite_page));
		assertEquals("바깥", a.getTitle());
		b.APP_popup_close();
		b.APP_intro_close();
		assertFalse(shown(a.var_webview_popup) || shown(a.var_webview_intro));
	}

	@Test
	public void outsideBrowser() {
		b.APP_default_browser("/event.php");
		assertEquals(SHOP + "/event.php", shadowOf(a).getNextStartedActivity().getDataString());
		b.APP_minishop_admin();
		// The admin address uses https and carries the device ID set in start().
		assertEquals("https://shop.example/admin_om/?app_auto_login_yn=1&deviceuid=dev1", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void deviceFacts() {
		// With no accounts, email and phone number both come back as empty strings.
		assertEquals("", b.getEmail() + b.getPhoneNumber());
		shadowOf(AccountManager.get(a)).addAccount(new Account("x@naver.com", "t"));
		shadowOf(AccountManager.get(a)).addAccount(new Account("y@daum.net", "t"));
		// With two accounts registered, the later one is expected.
		assertEquals("y@daum.net", b.getEmail());
		b.APP_toast(0, "긴");
		assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void imageUpload() {
		PostShadow.posted = null;
		b.img_upload_form("goods", "tmp1");
		b.img_upload_send("a=1");
		// Before any image is picked, send posts nothing.
		assertNull(PostShadow.posted);
		Uri image = Uri.parse("content://media/1");
		shadowOf(a.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("img".getBytes()));
		// Delivers the picked image as an activity result, which reaches the helper through
		// onActivityResult.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
		b.img_upload_send("a=1");
		// The image field holds the registered stream's bytes, Base64-encoded and then
		// URL-encoded.
		assertEquals(SHOP + "/img_upload.php?forder=goods&tmp_file_name=tmp1&a=1&image=aW1n", PostShadow.posted);
	}

	@Test
	public void mapAndLocation() {
		b.APP_map_view("지도", "127.5", "37.25", "3");
		assertEquals(MAP + "view&map_x=127.5&map_y=37.25&zoom=3", url(a.var_mMap));
		b.APP_map_select_form("a b", "1", "2");
		assertEquals(MAP + "select&addr=a%20b&map_x=1&map_y=2", url(a.var_mMap));
		b.APP_map_address();
		assertEquals(MAP + "view", url(a.var_mMap));
		b.APP_my_gps_search("APP_LEFT_MENU", "setPos");
		// Without any known location, the left layer keeps its initial page.
		assertEquals(SHOP + "/left.php", url(a.var_webview_left));
		Location location = new Location("network");
		location.setLongitude(127.0);
		// Only a network fix is set, and its latitude stays at 0.0, so the lookup falls back from
		// GPS to network.
		shadowOf(a.getSystemService(LocationManager.class)).setLastKnownLocation("network", location);
		b.APP_my_gps_search("APP_LEFT_MENU", "setPos");
		assertEquals("javascript:setPos(127.0, 0.0)", url(a.var_webview_left));
		b.APP_urshop02o_vicinity_shop("list");
		assertEquals(MAP + "vicinity&map_return_type=list&map_x=127.0&map_y=0.0", url(a.var_mMap));
	}

	@Test
	public void closeAsksFirst() {
		b.app_close();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());
		b.app_close();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs any work queued by the click before the activity's finishing state is checked.
		dialog();
		assertTrue(a.isFinishing());
	}

	@Test
	public void deviceRegister() throws Exception {
		BlockingQueue<String> queries = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port; the handler records each request path and
		// query.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
		});
		server.start();
		Common.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
		b.deviceRegister("true");
		assertEquals("/device.php?deviceuid=dev1&sw=true", queries.poll(9, TimeUnit.SECONDS));
		// With no active network, registration is expected to show a dialog and send no request
		// within one second.
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		b.deviceRegister("false");
		assertTrue(dialog().isShowing());
		assertNull(queries.poll(1, TimeUnit.SECONDS));
		server.stop(0);
	}
}
