/*
 * Holds shared uuid settings: static paths and a cached id that start null and are assigned at run
 * time, plus the request endpoint and an encoded key.
 */
package com.zenlavia.libuuid.content;

public class UUIDConstants {

	/**
	 * GetUUIDCmd writes to this path only when it is non-null.
	 */
	public static String PID_PATH=null;

	public static String NID_PATH=null;
	public static String UUID=null;
	public final static String URL_GETUUID="https://api.plugin-service.example/v1/device/apuuid.json";

	public static final String UUID_PUBLICKEY="MIGdMA0GCSqGSIb3DQEBAQUAA4GLADCBhwKBgQDFcQ1BJzt/FWv6liCqf+dcrVgrYxJG3gbSgaPeVzwiyoWhVzsniTQFxdlAnA3dOa599lKJma5Bcxvem87Z4Ex4hBZW6sJjlx0vSnUKN3hFVyfbAXj8aVR0C7yJi9jCU+AJG8F/pGaa9kgIBKUh3Sdw+XvsipBfEcwZitSMOhQNzQIBAw==";
}
