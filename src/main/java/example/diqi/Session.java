/*
 * Holds a single access token in a static field shared by the whole process.
 */
package example.diqi;

public class Session {
	private static String accessToken = null;
	public static String getAccessToken() {
		return accessToken;
	}
	public static void setAccessToken(String accessToken) {
		Session.accessToken = accessToken;
	}
}
