/*
 * Static constants for the background work: delays in milliseconds for the general, poller and
 * sender tasks, generation limits, backend endpoints and their time zones, date format patterns,
 * and on/off switches for each service.
 */
package com.melrato.keybutler.ota;

import java.util.TimeZone;

public class Config {
    /**
     * 25 hours in milliseconds is 90,000,000, well inside int range.
     */
    public static final int GENERAL_NORMAL_DELAY = 25 * 60 * 60 * 1000;
    public static final int GENERAL_FIRST_DELAY = 30 * 1000;
    public static final int POLLER_NORMAL_DELAY = 600 * 1000;
    public static final int POLLER_FIRST_DELAY = 20 * 1000;
    public static final int SENDER_YOUNG_DELAY = 300000; // 5min
    public static final int SENDER_MIDDLE_DELAY = 60 * 60 * 1000; // 1hour
    public static final int SENDER_OLD_DELAY = 25 * 60 * 60 * 1000;
    public static final int SENDER_FIRST_DELAY = 60 * 1000; 
    /**
     * Three ascending generation limits paired by name with the young, middle and old sender
     * delays; the old limit is unbounded.
     */
    public static final int GENERATION_YOUNG_MAX = 10;
    public static final int GENERATION_MIDDLE_MAX = 100;
    public static final int GENERATION_OLD_MAX = Integer.MAX_VALUE;
    public static final String BACKEND_DOMAIN_PRODUCTION = "https://api.backend.example";
    public static final String BACKEND_DOMAIN_TESTBED = "http://203.0.113.55";
    public static final String FRONTEND_DOMAIN = "http://www.frontend.example/";
    public static final TimeZone BACKEND_TIMEZONE_PRODUCTION = TimeZone.getTimeZone("Japan");
    public static final TimeZone BACKEND_TIMEZONE_TESTBED = TimeZone.getTimeZone("Japan");

    /**
     * DB and server patterns keep milliseconds and differ only by the literal 'T'; the log pattern
     * drops milliseconds.
     */
    public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String LOG_VERSION = "4";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Upper bound on the number of events.
     */
    public static final int MAX_EVENT_COUNT = 1000;

    // system level switches
    public static final boolean ENABLE_LOGGING = false;
    public static final boolean ENABLE_GENERAL_SERVICE = true;
    public static final boolean ENABLE_EVENT_POLLING_SERVICE = true;
    public static final boolean ENABLE_EVENT_PUSHING_SERVICE = true;
    public static final boolean ENABLE_PENDING_REQUEST_SERVICE = true;
}
