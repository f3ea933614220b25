/*
 * Builds request URLs for one JSON gateway and returns the raw response text. Almost every public
 * method fills a format string with the gateway address and its parameters, then hands the result
 * to WebReader.readWithUTF8. Taxi calls are routed through the gateway by passing a separately
 * URL-encoded taxi query in interfaceurl or Urlquery. Authenticated calls add a username plus a
 * hash from Security.toMD5. TakingCar alone posts through an HTTP client and can attach a recorded
 * audio file as multipart data. Network and parse failures come back as an empty string from
 * WebReader, or as null from TakingCar.
 */
package com.fm1039.taxi.passenger.utils;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Api {

	/**
	 * Gateway address whose query string already holds the output format and app credentials, so
	 * every format below appends its own parameters after a leading &.
	 */
	private static final String URL = "http://app.cab-portal.example/api.ashx?__API__[output]=json&__API__[app_key]=YOUR_APP_KEY&__API__[app_secret]=YOUR_APP_SECRET";
	/**
	 * Relative taxi endpoint prefix that ends just before the method name; only getTaxiList uses
	 * it.
	 */
	private static final String BASE_URL = "taxi/api.php?mod=taxi&method=";
	/**
	 * Holds the encoded subscribe query built by TakingCar; no other method reads it.
	 */
	private static String baseUrl;

	/**
	 * The username is URL-encoded and the password is sent as Security.md5 of the password alone,
	 * while mobile is inserted without encoding.
	 */
	public static String reg(String username, String password, String mobile) {
		final String format = "%s&mod=user&code=regist&osid=1&username=%s&password=%s&mobile=%s";
		return WebReader.readWithUTF8(String.format(format, URL, URLEncoder.encode(username), Security.md5(password), mobile));
	}

	/**
	 * Same registration call as reg, but with no username parameter.
	 */
	public static String dircetReg(String password, String mobile) {
		final String format = "%s&mod=user&code=regist&osid=1&password=%s&mobile=%s";
		return WebReader.readWithUTF8(String.format(format, URL, Security.md5(password), mobile));
	}

	/**
	 * The imei flag chooses which hash of username and password is sent: toThirdMD5 when true,
	 * toMD5 otherwise.
	 */
	public static String log(String username, String password, boolean imei) {
		final String format = "%s&mod=user&code=usermessage&osid=1&__API__[username]=%s&__API__[password]=%s";
		password = imei ? Security.toThirdMD5(username, password) : Security.toMD5(username, password);
		return WebReader.readWithUTF8(String.format(format, URL, URLEncoder.encode(username), password));
	}

	/**
	 * The whole subscribe query is built first, with txt and starttxt encoded once inside it, and
	 * is then encoded again as a unit so it travels as a single interfaceurl value.
	 */
	public static String bookingCar(String minute, String lo, String la, String phone, String txt, String starttxt, int type, String username, String subscribetime, String created, String password) {
		final String format = "%s&mod=app&code=urlroute&interfaceurl=%s&__API__[username]=%s&__API__[password]=%s";
		String subUrl = "/taxi/api.php?mod=taxi&method=subscribe";
		subUrl = URLEncoder.encode(subUrl + "&minute=" + minute + "&lo=" + lo + "&la=" + la + "&phone=" + phone + "&txt=" + URLEncoder.encode(txt) + "&starttxt=" + URLEncoder.encode(starttxt) + "&type=" + type + "&username=" + username + "&subscribetime=" + subscribetime);
		// Authentication uses created as the login name and toMD5(created, password) as the hash;
		// the username argument only appears inside the inner query.
		subUrl = String.format(format, URL, subUrl, URLEncoder.encode(created), Security.toMD5(created, password));
		return WebReader.readWithUTF8(subUrl);
	}

	/**
	 * The taxi query is encoded once and placed in Urlquery, with interfaceurl fixed to
	 * taxi/api.php.
	 */
	public static String taxingPolling(int subid) {
		final String format = "%s&mod=app&code=urlroute&interfaceurl=taxi/api.php&Urlquery=%s";
		String subUrl = "mod=taxi&method=Polling&subid=" + subid;
		subUrl = URLEncoder.encode(subUrl);
		subUrl = String.format(format, URL, subUrl);
		return WebReader.readWithUTF8(subUrl);
	}

	public static String getTaxiList(String longitude, String latitude, String radius) {
		String format = "%s&mod=app&code=urlroute&interfaceurl=%s";
		// For example, lo 1, la 2 and radius 3 give
		// taxi/api.php?mod=taxi&method=gettaxi&lo=1&la=2&scope=3 before encoding, so the radius is
		// sent as scope.
		String subUrl = URLEncoder.encode(String.format(BASE_URL + "gettaxi&lo=%s&la=%s&scope=%s", longitude, latitude, radius));
		return WebReader.readWithUTF8(String.format(format, URL, subUrl));
	}

	/**
	 * Sends the subscribe order as a POST, with the query and credentials in the URL and an
	 * optional audio body. Returns the response re-serialised as JSON text, or null on a non-200
	 * status or any exception.
	 */
	public static String TakingCar(String imei, String minute, String lo, String la, String phone, int type, String username, String created, String password, boolean others) {
		String format = "/taxi/api.php?mod=taxi&method=subscribe";
		// imei must be non-null. The value ALL leaves the imei parameter out, and any other value
		// is sent as imei.
		if (!imei.equals("ALL")) {
			baseUrl = URLEncoder.encode(format + "&lo=" + lo + "&la=" + la + "&phone=" + phone + "&type=" + type + "&username=" + username + "&minute=" + minute + "&imei=" + imei);
		} else {
			baseUrl = URLEncoder.encode(format + "&lo=" + lo + "&la=" + la + "&phone=" + phone + "&type=" + type + "&username=" + username + "&minute=" + minute);
		}
		format = "%s&mod=app&code=urlroute&interfaceurl=%s&__API__[username]=%s&__API__[password]=%s";
		// Credentials follow the bookingCar scheme: created as the name and toMD5(created,
		// password) as the hash.
		String postUrl = String.format(format, URL, baseUrl, URLEncoder.encode(created), Security.toMD5(created, password));

		DefaultHttpClient client = null;
		String result = null;
		try {
			ByteArrayEntity entity = null;
			File recordFile = new File(RecoderUtils.FILE_PATH, RecoderUtils.FILE_NAME);
			// A body is attached only when others is true and the recording file exists; otherwise
			// the POST is sent with no entity.
			if (others && recordFile.exists()) {
				ByteArrayOutputStream mbaos = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(mbaos);
				// Builds the multipart part by hand; the file name is the current local time with
				// a .3gp extension.
				data.writeBytes("\r\n-----------------------------89322229629855\r\n");
				data.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()) + ".3gp\"\r\n");
				data.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				InputStream fileInput = new FileInputStream(recordFile);
				int bytes = 0;
				byte[] bufferOut = new byte[1024 * 4];
				// The whole recording is copied into memory, 4 KB at a time, before the request is
				// built.
				while ((bytes = fileInput.read(bufferOut)) != -1) {
					data.write(bufferOut, 0, bytes);
				}
				fileInput.close();
				// The delimiter ending in -- closes the only part.
				data.writeBytes("\r\n-----------------------------89322229629855--\r\n");
				data.flush();
				data.close();

				entity = new ByteArrayEntity(mbaos.toByteArray());
				entity.setContentType("multipart/form-data; boundary=---------------------------89322229629855"); // 设置content type
			}

			HttpPost post = new HttpPost(postUrl);
			if (entity != null) {
				post.setEntity(entity);
			}
			client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);

			// Only a 200 response is read. The body is parsed into a JSONObject and serialised
			// back, so text that is not JSON throws, is caught, and leaves result null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = response.getEntity();
				JSONObject json = new JSONObject(EntityUtils.toString(httpEntity));
				result = json.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases the client's connections whether the
			// request succeeded or threw.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Sends state_success=1 for the given subid through the same Urlquery routing that
	 * taxingPolling uses.
	 */
	public static String takeOnTaxi(int subid) {
		final String format = "%s&mod=app&code=urlroute&interfaceurl=taxi/api.php&Urlquery=%s";
		String subUrl = "mod=taxi&method=state_success&state_success=1&subid=" + subid;
		subUrl = URLEncoder.encode(subUrl);
		subUrl = String.format(format, URL, subUrl);
		return WebReader.readWithUTF8(subUrl);
	}

	/**
	 * page and count are concatenated as objects, so a null value is sent as the text null.
	 */
	public static String getMyOrder(String username, String password, Integer page, Integer count) {
		final String format = "%s&__API__[username]=%s&__API__[password]=%s&mod=app&code=urlroute&interfaceurl=taxi/api.php&Urlquery=%s";
		String subUrl = "mod=taxi&method=subscribemessage&type=1&page=" + page + "&count=" + count;
		subUrl = URLEncoder.encode(subUrl);
		subUrl = String.format(format, URL, URLEncoder.encode(username), Security.toMD5(username, password), subUrl);
		return WebReader.readWithUTF8(subUrl);
	}

	/**
	 * Static synchronized, so calls lock on the Api class and only one cancleOrder request runs at
	 * a time; none of the other methods take that lock.
	 */
	public synchronized static String cancleOrder(Integer subid, Integer state) {
		final String format = "%s&mod=app&code=urlroute&interfaceurl=taxi/api.php&Urlquery=%s";
		String subUrl = "mod=taxi&method=subscribestate&subid=" + subid + "&state=" + state;
		subUrl = URLEncoder.encode(subUrl);
		subUrl = String.format(format, URL, subUrl);
		return WebReader.readWithUTF8(subUrl);
	}

	public static String getDirverDetails(String imei) {
		String format = "%s&mod=app&code=urlroute&interfaceurl=taxi/api.php&Urlquery=%s";
		String subUrl = "mod=taxi&method=details&imei=" + imei;
		subUrl = URLEncoder.encode(subUrl);
		subUrl = String.format(format, URL, subUrl);
		return WebReader.readWithUTF8(subUrl);
	}

	/**
	 * contents is encoded inside the query and then again with the whole query, so it is encoded
	 * twice in the final URL.
	 */
	public static String evaluateDirver(int type, String contents, String subid, String userid, String username, String password) {
		String format = "%s&mod=app&code=urlroute&interfaceurl=taxi/api.php&Urlquery=%s&__API__[username]=%s&__API__[password]=%s";
		String subUrl = "mod=taxi&method=complain&type=" + type + "&contents=" + URLEncoder.encode(contents) + "&subid=" + subid + "&userid=" + userid;
		subUrl = URLEncoder.encode(subUrl);
		subUrl = String.format(format, URL, subUrl, URLEncoder.encode(username), Security.toMD5(username, password));
		return WebReader.readWithUTF8(subUrl);
	}

	/**
	 * Unauthenticated fixed query with no parameters beyond the gateway address;
	 * getApplicationJson and getNotice follow the same pattern.
	 */
	public static String getVersion() {
		final String format = "%s&mod=app&code=ver";
		return WebReader.readWithUTF8(String.format(format, URL));
	}

	public static String suggestion(String content, String username, String password, String phoneBrand, String phoneSeries, String systemver, String softver, String mobile) {
		// The free-text and device fields are URL-encoded, but mobile is inserted as it is.
		final String format = "%s&__API__[username]=%s&__API__[password]=%s&mod=app&code=feedback&content=%s&brand=%s&series=%s&systemver=%s&softver=%s&mobile=%s";
		String urls = String.format(format, URL, URLEncoder.encode(username), Security.toMD5(username, password), URLEncoder.encode(content), URLEncoder.encode(phoneBrand),
				URLEncoder.encode(phoneSeries), URLEncoder.encode(systemver), URLEncoder.encode(softver), mobile);
		return WebReader.readWithUTF8(urls);
	}

	/**
	 * The modify calls authenticate with the current name and password and send a single changed
	 * field.
	 */
	public static String modifyPhone(String username, String password, String mobile) {
		final String format = "%s&mod=user&code=modimessage&osid=1&__API__[username]=%s&__API__[password]=%s&mobile=%s";
		return WebReader
				.readWithUTF8(String.format(format, URL, URLEncoder.encode(username), Security.toMD5(username, password), mobile));
	}

	public static String modifyUsername(String username, String password, String mod_username) {
		final String format = "%s&mod=user&code=modimessage&osid=1&__API__[username]=%s&__API__[password]=%s&username=%s";
		return WebReader.readWithUTF8(String.format(format, URL, URLEncoder.encode(username), Security.toMD5(username, password), URLEncoder.encode(mod_username)));
	}

	public static String modifyPassword(String username, String password, String mod_password) {
		final String format = "%s&mod=user&code=modimessage&osid=1&__API__[username]=%s&__API__[password]=%s&password=%s";
		// The new password is sent as Security.md5 of the password alone, the same form reg uses,
		// while the credentials use toMD5 of the current name and password.
		return WebReader.readWithUTF8(String.format(format, URL, URLEncoder.encode(username), Security.toMD5(username, password), Security.md5(mod_password)));
	}

	public static String getApplicationJson() {
		final String format = "%s&mod=app&code=applist&osid=1&usertype=1";
		return WebReader.readWithUTF8(String.format(format, URL));
	}

	public static String getNotice() {
		final String format = "%s&mod=app&code=notice";
		return WebReader.readWithUTF8(String.format(format, URL));
	}

	public static String getTaxiPosition(String imei, String la, String lo) {
		String format = "%s&mod=app&code=urlroute&interfaceurl=taxi/api.php&Urlquery=%s";
		String subUrl = "mod=taxi&method=gettaxiposition&type=1&imei=" + imei + "&la=" + la + "&lo=" + lo;
		subUrl = URLEncoder.encode(subUrl);
		subUrl = String.format(format, URL, subUrl);
		return WebReader.readWithUTF8(subUrl);
	}

	/**
	 * Uses its own gateway URL with separate app credentials; this local variable shadows the
	 * class constant.
	 */
	public static String sendErrorLog(String username, String password, String result) {
		String format = "%s&__API__[username]=%s&__API__[password]=%s&code=urlroute&mod=app&interfaceurl=%s";
		String URL = "http://app.cab-portal.example/api.ashx?__API__[output]=json&__API__[app_key]=YOUR_LOG_APP_KEY&__API__[app_secret]=YOUR_LOG_APP_SECRET";

		// 未登录时使用匿名账号
		boolean isEmpty = TextUtils.isEmpty(username) || TextUtils.isEmpty(password);
		String name = isEmpty ? URLEncoder.encode("guest_user") : URLEncoder.encode(username);
		String pass = isEmpty ? Security.toMD5("guest_user", "YOUR_GUEST_PASSWORD") : Security.toMD5(username, password);

		String subUrl = "mod=taxi&method=taxi_exception";
		// interfaceurl receives only the encoded endpoint path, and Urlquery follows as a separate
		// top-level parameter. As a result, result is encoded exactly once.
		String subfixUrl = URLEncoder.encode("taxi/api.php?");
		subfixUrl += "&Urlquery=" + URLEncoder.encode(subUrl + "&type=2&contents=" + result);
		subfixUrl = String.format(format, URL, name, pass, subfixUrl);
		return WebReader.readWithUTF8(subfixUrl);
	}

	/**
	 * Performs the GET for every Api call except TakingCar.
	 */
	static final class WebReader {

		/**
		 * Ten seconds, applied to both the connect timeout and the read timeout.
		 */
		private static final int TIMEOUT = 1000 * 10;
		public static final String GB2312 = "GB2312";

		/**
		 * Reads the whole body in the given charset. On any exception it logs the error, discards
		 * partial content and returns an empty string, so callers cannot tell a failure from an
		 * empty reply.
		 */
		public static final String read(String urlPath, String contentEncoding) {
			StringBuilder contents = new StringBuilder();
			try {
				final URL url = new URL(urlPath);
				final URLConnection con = url.openConnection();
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				final InputStream is = con.getInputStream();
				final BufferedReader rd = new BufferedReader(new InputStreamReader(is, contentEncoding));
				try {
					final char[] buffer = new char[4096];
					int read = 0;
					while ((read = rd.read(buffer)) != -1) {
						contents.append(buffer, 0, read);
					}
				} finally {
					// Closing the reader also closes the connection's input stream, even when a
					// read fails midway.
					rd.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				contents.delete(0, contents.length());
			}
			return contents.toString();
		}

		public static final String readWithUTF8(String urlPath) {
			return read(urlPath, "UTF-8");
		}

		/**
		 * Same as readWithUTF8, but decodes the response as GB2312.
		 */
		public static final String readWithGB2312(String urlPath) {
			return read(urlPath, GB2312);
		}
	}
}
