/*
 * Holds shared app-wide values: the device identifier and the shop server's base address.
 */
package com.selronix.urshop02o;

public class Common {

	/**
	 * Stays null until MainActivity.onCreate fills it from the ANDROID_ID secure setting.
	 */
	public static String DEVICE_ID;

	// 쇼핑몰 서버 주소
	public static String SERVER_URL = "http://shop.example";

}
