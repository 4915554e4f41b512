/*
 * Small string helpers: chkNull turns null into an empty string, and addToPostParams builds
 * "key=value&" without URL-encoding.
 */
package me.evvivex.alsafadi.utility;

public class ServiceUtility {

    public static Object chkNull(Object pData) {
        return pData == null ? "" : pData;
    }

    public static String addToPostParams(String paramKey, String paramValue) {
        return paramKey + "=" + paramValue + "&";
    }
}
