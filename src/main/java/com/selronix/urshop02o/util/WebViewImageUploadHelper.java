/*
 * Uploads one image in two steps through a single shared instance. open() records the folder and
 * temporary name, clears any earlier pick and starts the system picker.
 * MainActivity.onActivityResult then passes the chosen Uri back through the static setImage.
 * send() reads the image, Base64-encodes it and has the WebView POST the form, so the server's
 * response loads in that view.
 */
package com.selronix.urshop02o.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.selronix.urshop02o.Common;

import java.io.IOException;
import java.io.InputStream;

public class WebViewImageUploadHelper {

	public static final int REQUEST_IMAGE = 3001;
	private static WebViewImageUploadHelper mInstance;
	private Activity mContext;
	private WebView mAppView;
	private String mForder;
	private String mTmpFileName;
	private Uri mImageUri;

	/**
	 * Creates the shared instance on first use and rebinds it to the given activity and view on
	 * every call.
	 */
	public static WebViewImageUploadHelper getInstance(Activity c, WebView view) {
		if (mInstance == null)
			mInstance = new WebViewImageUploadHelper();
		mInstance.mContext = c;
		mInstance.mAppView = view;
		return mInstance;
	}

	public static void setImage(Uri uri) {
		mInstance.mImageUri = uri;
	}

	public void open(String forder, String tmp_file_name) {
		mForder = forder;
		mTmpFileName = tmp_file_name;
		// Cleared so an image from an earlier pick is never sent with new form values.
		mImageUri = null;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		mContext.startActivityForResult(intent, REQUEST_IMAGE);
	}

	public void send(String params) {
		// Sends nothing until a picked image has arrived.
		if (mImageUri == null)
			return;
		try (InputStream in = mContext.getContentResolver().openInputStream(mImageUri)) {
			// Yields forder, tmp_file_name, the caller's params as given, then the image bytes as
			// Base64 without line breaks, URL-encoded.
			String body = "forder=" + Uri.encode(mForder) + "&tmp_file_name=" + Uri.encode(mTmpFileName)
					+ "&" + params + "&image=" + Uri.encode(Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP));
			WebView view = mAppView;
			mContext.runOnUiThread(() -> view.postUrl(Common.SERVER_URL + "/img_upload.php", body.getBytes()));
		} catch (IOException e) {
			Log.e("mylog", "이미지 전송 실패", e);
		}
	}

}
