/*
 * Names of the shared-preference entries Infos uses. Each value equals its constant's name, so
 * changing a value orphans data already stored under the old key.
 */
package com.melrato.keybutler.ota.storage;

class PrefKeys {
	static final String IS_BACKEND_PRODUCTION = "IS_BACKEND_PRODUCTION";
	static final String EMAIL = "EMAIL";
	static final String OTA_USERNAME = "OTA_USERNAME";
	static final String TOKEN = "TOKEN";
	static final String IS_REGISTERED = "IS_REGISTERED";
	static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
	static final String APP_VERSION_WHILE_GCM_REGISTERED = "APP_VERSION_WHILE_GCM_REGISTERED";
}
