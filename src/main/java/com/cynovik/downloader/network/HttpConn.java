/*
 * Sends GET, HEAD or POST requests through HttpURLConnection and returns the response body as a
 * stream. doRequest waits briefly for the static network flag kept by registerNetworkCheck and
 * checkNetwork2, builds a Request, and calls openHttp. openHttp rewrites the URL, appends query
 * arguments and looks up cookies, then executeConnection applies proxy, timeouts and default
 * headers and retries on I/O errors. processResponse stores the status and headers on the
 * instance, hands cookies to CookieMgr and follows 3xx Location redirects by recursing through
 * openHttp. The body may be gunzipped and, when an output stream is given, copied into it by
 * CacheStream, whose byte count getHaveReadLen reports.
 */
package com.cynovik.downloader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.cynovik.downloader.service.DownloadService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class HttpConn {
	/////////////////////////////////////////
	// My header
	public static class Header {

		public static final String RANGE = "Range";
		public static final String CONTENT_DISPOSITION = "Content-Disposition";
		public static final String CONTENT_LENGTH = "Content-Length";
		public static final String CONTENT_TYPE = "Content-Type";
		public static final String LOCATION = "Location";
		public static final String TRANSFER_ENCODING = "Transfer-Encoding";
		public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
		public static final String CONTENT_ENCODING = "Content-Encoding";
		public static final String LAST_MODIFIED = "Last-Modified";
		public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
		public static final String ACCEPTRANGE = "Accept-Ranges";
		public static final String CONTENT_RANGE = "Content-Range";
		/**
		 * getHeader lowercases its argument, so this mixed-case spelling still finds a stored ETag
		 * header.
		 */
		public static final String ETAG = "Etag";
		public static final String IF_NONE_MATCH = "If-None-Match";
		public static final String AUTHORIZATION = "Authorization";

		private final String key;
		private final String value;

		/**
		 * Rejects a null or empty key with IllegalArgumentException; the value is not checked and
		 * may be null.
		 */
		public Header(String argKey, String argValue) {
			if (argKey == null || argKey.equals("")) {
				throw new IllegalArgumentException("Invalid key");
			}

			key = argKey;
			value = argValue;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

	}

	//////////////////////////////////////////////////////////////////
	class CacheStream extends InputStream {
		/**
		 * The wrapped response stream; each byte delivered through read is also written to os when
		 * os is non-null.
		 */
		private InputStream is;
		private OutputStream os;
		/**
		 * Counts bytes returned by the read methods; skip does not add to it.
		 */
		private int m_nHaveRead;

		public int getHaveReadLen() {
			return m_nHaveRead;
		}

		public CacheStream(InputStream argIs, OutputStream argOs)
				throws IOException {
			is = argIs;
			os = argOs;
			m_nHaveRead = 0;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			// A return of -1 at end of stream, or 0, leaves the count and the copy untouched. Only
			// the filled slice is written, so os receives exactly what the caller got. Example: a
			// read at offset 4 for 100 bytes that returns 60 writes buffer[4..63] and adds 60.
			int len = is.read(buffer, byteOffset, byteCount);
			if (len > 0) {
				m_nHaveRead += len;

				if (os != null) {
					os.write(buffer, byteOffset, len);
				}
			}
			return len;
		}

		@Override
		public int read() throws IOException {
			int c = is.read();
			// The single-byte read returns -1 at end of stream; the range check counts and copies
			// only real bytes.
			if ((c >= 0) && (c <= 255)) {
				m_nHaveRead++;

				if (os != null) {
					os.write(c);
				}
			}
			return c;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Delegates to the three-argument read so bytes are counted and copied once.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public void close() throws IOException {
			is.close();

			// Also disconnects the enclosing HttpConn's stored connection, because CacheStream is
			// an inner class reading the outer field.
			if (mConnection != null)
				mConnection.disconnect();
		}

		@Override
		public long skip(long count) throws IOException {
			// Skipped bytes are neither counted nor copied to os.
			return is.skip(count);
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		@Override
		public synchronized void mark(int readlimit) {
			is.mark(readlimit);
		}

		@Override
		public synchronized void reset() throws IOException {
			is.reset();
		}

		@Override
		public boolean markSupported() {
			return is.markSupported();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// My Request
	public static class Request {
		/**
		 * openHttp, checkSpecial and processResponse rewrite this in place: query arguments are
		 * appended, and a redirect target replaces it.
		 */
		public String url = ""; //http or https init
		/**
		 * doRequest sets this from a url= prefix in POST data for submit.cgi and jsevent.cgi
		 * requests.
		 */
		public String urlInPostData = "";
		public String method = "GET"; //GET POST HEAD init
		/**
		 * Despite the Header type, these pairs become URL-encoded query arguments, and only for
		 * GET.
		 */
		public Header[] getArgs = null; //init
		public Header[] header = null; //init
		/**
		 * doRequest passes its listener as a separate argument rather than through this field.
		 */
		public IListener listener = null;
		public int transactionID = -1;
		public byte[] postData = null;

		public Request() {
		}
	}

	/////////////////////////////////////////////////////////////
	// HttpConn
	private final static int SO_MAX_TIME = 10000;
	// useProxy is true when proxyHost is not null
	public static String proxyHost = null;
	/**
	 * Parsed with Integer.parseInt when a proxy host is set; null or empty means port 80.
	 */
	public static String proxyPort = null;
	private static String PRECHECKURL = "http://wap.baidu.com/error.jsp";
	/**
	 * processResponse increments its counter before comparing. The first response counts as 1, so
	 * five responses are handled: the initial one and up to four redirects.
	 */
	private static final int MAXREDIRECT = 5;
	/**
	 * executeConnection starts at 0 and gives up once the count exceeds this, so a request is
	 * tried six times in all.
	 */
	private static final int MAX_IO_ERROR_RETRY = 5;
	private static final int MAX_EXCEPTION_RETRY = 3;
	private static final int MAX_TIME_OUT_RETRY = 5;
	/**
	 * Per-attempt timeout base: attempt n (from 0) gets (n + 1) × 10000 ms, e.g. 10 s first and 60
	 * s on the sixth.
	 */
	private static final int CONN_MAX_TIME = 10000;

	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private static final Uri PREFERRED_APN_URI2 = Uri.parse("content://telephony/carriers/preferapn2");
	private static final Uri CURRENT_APNS = Uri.parse("content://telephony/carriers/current");
	private static final String[] APN_PROJECTION = {"_id", "apn", "proxy", "port"};

	/**
	 * Passed as the first argument of IListener.onError.
	 */
	public static final int CONN_NO_NETWORK = 1;
	public static final int CONN_TIMEOUT = 2;
	public static final int CONN_PARAM_ERROR = 3;
	public static final int CONN_IO_ERROR = 4;
	public static final int CONN_EXCEPTION_ERROR = 5;

	/**
	 * Set by processResponse from a Content-Encoding or X_Enc header; doRequest uses it to add a
	 * GZIPInputStream.
	 */
	private boolean bGzip;
	/**
	 * Assigned only when doRequest receives an output stream; getHaveReadLen reports its count.
	 */
	private CacheStream cacheStream_DoRequst = null; //initialize to null
	private String currentURL;
	/**
	 * Status of the last response processed, which after redirects is the final hop; -1 until a
	 * response arrives.
	 */
	private int statusCode = -1; //initialize to -1
	/**
	 * Lowercased header names of the last response; when a header repeats, the first value is
	 * kept.
	 */
	private Hashtable<String, String> properties = new Hashtable<String, String>();
	/**
	 * Connection from the first hop in doRequest; connections opened for redirects stay local to
	 * processResponse.
	 */
	private HttpURLConnection mConnection; //no initializer
	public static int globalUpload; //no initializer
	public static int globalDownload; //no initializer
	private boolean bCancelled = false; //initialize to false
	private long lastTime = System.currentTimeMillis(); //initialize to current time in ms
	private byte tmpData[] = null; //initialize to null
	private static BroadcastReceiver receiver; //no initializer
	/**
	 * Static and shared by all instances; it is false until registerNetworkCheck or checkNetwork2
	 * runs, so until then doRequest waits and then fails with CONN_NO_NETWORK.
	 */
	private static boolean networkAvailable; //no initializer

	/**
	 * Only tests for null, while executeConnection also needs a non-empty host before it uses the
	 * proxy.
	 */
	public static boolean isUseProxy() {
		return proxyHost != null;
	}

	public String getCurrentURL() {
		return currentURL;
	}

	/**
	 * Lowercases the name to match the keys processResponse stores; returns null when the header
	 * was absent.
	 */
	public String getHeader(String str) {
		str = str.toLowerCase();
		Object value = properties.get(str);
		if (value != null)
			return value.toString();
		else
			return null;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Returns 0 when no output stream was used. With gzip the CacheStream sits below the
	 * GZIPInputStream, so the count is of compressed bytes.
	 */
	public int getHaveReadLen() {
		if (cacheStream_DoRequst == null)
			return 0;
		else
			return cacheStream_DoRequst.getHaveReadLen();
	}

	public HttpConn() {

	}

	/**
	 * The argument is ignored; it behaves like the no-argument constructor.
	 */
	public HttpConn(int dwLen) {

	}

	/**
	 * Clears the cancel flag on the given object; no reference to it is kept.
	 */
	public HttpConn(DoCancelInterface cancelInstance) {
		if (cancelInstance != null)
			cancelInstance.setCancel(false);
	}

	/**
	 * Checks Wi-Fi first, then mobile; any other network type yields false. Updates the static
	 * flag as a side effect.
	 */
	public static boolean checkNetwork2( Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (info != null && info.isConnected() && info.isAvailable()) {
			networkAvailable = true;
			return true;
		}

		info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null && info.isConnected() && info.isAvailable()) {
			networkAvailable = true;
			return true;
		}

		networkAvailable = false;
		return false;
	}

	public static void registerNetworkCheck(Context context) {
		class NetworkBroadcastReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Ignores any broadcast whose action is not a connectivity change.
				if (!action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) return;

				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				// An explicit no-connectivity extra clears the flag directly; otherwise the state
				// is queried again.
				if (noConnectivity) {
					DownloadService.log("-----> network changed no connectivity");
					networkAvailable = false;
				} else {
					checkNetwork2(context);
				}
			}
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Each call replaces the static reference, and unRegisterNetworkCheck unregisters only the
		// receiver stored here.
		receiver = new NetworkBroadcastReceiver();
		context.registerReceiver(receiver, intentFilter);
		// Primes the flag at once instead of waiting for the first broadcast.
		checkNetwork2(context);
	}

	public static void unRegisterNetworkCheck(Context context) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	private HttpURLConnection openHttp(Request req, IListener listener) {

		// 特殊的 host 处理
		checkSpecial(req);
		// Records the URL after checkSpecial but before query arguments are appended.
		currentURL = req.url;

		// HEAD and POST ignore getArgs.
		if (req.method.equals("GET")) {
			//生成url string
			StringBuilder sb = new StringBuilder();
			try {
				// Example: arguments (a, "1 2") and (b, "x") build "a=1+2&b=x", since URLEncoder
				// turns a space into +.
				if ((req.getArgs != null) && (req.getArgs.length > 0)) {
					for (int i = 0; i < req.getArgs.length; i++) {
						if (req.getArgs[i] != null) {
							sb.append(URLEncoder.encode(req.getArgs[i].getKey(), "utf-8"));
							sb.append("=");
							sb.append(URLEncoder.encode(req.getArgs[i].getValue(), "utf-8"));

							if (((i + 1) < req.getArgs.length) && (req.getArgs[i + 1] != null)) {
								sb.append("&");
							}
						}
					}
				}
			} catch (Exception e) {
				// An encoding failure, such as a null key or value, is reported as
				// CONN_PARAM_ERROR, yet the request continues with what was built.
				if (listener != null) {
					listener.onError(CONN_PARAM_ERROR, -1, -1);
				}
			}

			StringBuilder sb2 = new StringBuilder(req.url);
			if (sb.length() > 0) {
				if (!req.url.contains("?")) {
					sb2.append("?");
				} else {
					sb2.append("&");
				}
				sb2.append(sb.toString());
				req.url = sb2.toString();
			}
		}

		// Cookies are looked up for the URL after any rewriting and query building.
		String cook = CookieMgr.getCookies(req);

		return executeConnection(req, cook, 0, listener);
	}

	private HttpURLConnection executeConnection(Request req, String cook, int retry, IListener listener) {
		// Local variable that shadows the field of the same name; the field is not set here.
		HttpURLConnection mConnection = null; //initialize to null
		boolean bAcceptEncoding = false; //initialize to false
		boolean bUserAgent = false; //initialize to false
		boolean bAccept = false; //initialize to false
		boolean bAcceptLanguage = false; //initialize to false
		boolean bConnection = false; //initialize to false
		boolean bContentType = false; //initialize to false

		try {
			// The proxy is used only when the host is non-empty.
			if (HttpConn.proxyHost != null && HttpConn.proxyHost.length() != 0) {
				Proxy proxy;
				if (HttpConn.proxyPort == null || HttpConn.proxyPort.length() == 0) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(HttpConn.proxyHost, 80));
				} else {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(HttpConn.proxyHost, Integer.parseInt(HttpConn.proxyPort)));
				}
				mConnection = (HttpURLConnection) new URL(req.url).openConnection(proxy);
			} else {
				mConnection = (HttpURLConnection) new URL(req.url).openConnection();
			}

			int commonAllowConTimeout = (retry + 1) * CONN_MAX_TIME;

			mConnection.setConnectTimeout(commonAllowConTimeout);
			mConnection.setReadTimeout(commonAllowConTimeout); //for getInputStream()
			// Chunked mode means the Content-Length header set further down may not be honoured
			// when a body is written. Without a body it is not set: a JVM connection in streaming
			// mode refuses to read a GET's response.
			if (req.postData != null) mConnection.setChunkedStreamingMode(0); //for getOutputStream()
			mConnection.setUseCaches(false);
			mConnection.setDefaultUseCaches(false);
			mConnection.setDoInput(true);

			// An unsupported method throws ProtocolException, which returns null with no retry and
			// no listener call.
			mConnection.setRequestMethod(req.method);

			// Caller headers go first; the flags, matched case-insensitively, stop the matching
			// defaults below from overwriting them.
			if (req.header != null) {
				for (int i = 0; i < req.header.length; i++) {
					String strKey = req.header[i].getKey();

					if (strKey.equalsIgnoreCase("Accept-Encoding")) {
						bAcceptEncoding = true;
					} else if (strKey.equalsIgnoreCase("User-Agent")) {
						bUserAgent = true;
					} else if (strKey.equalsIgnoreCase("Accept")) {
						bAccept = true;
					} else if (strKey.equalsIgnoreCase("Accept-Language")) {
						bAcceptLanguage = true;
					} else if (strKey.equalsIgnoreCase("Connection")) {
						bConnection = true;
					} else if (req.method.equalsIgnoreCase("POST")) {
						if (strKey.equalsIgnoreCase("Content-Type")) {
							bContentType = true;
						}
					}

					mConnection.setRequestProperty(req.header[i].getKey(), req.header[i].getValue());
				}
			}

			// Asks for an unencoded body unless the caller overrides it, so bGzip is usually set
			// only when the caller requests compression or the server sends it anyway.
			if (!bAcceptEncoding) {
				mConnection.setRequestProperty("Accept-Encoding", "identity");
			}

			if (!bUserAgent) {
				mConnection.setRequestProperty("User-Agent", "Cynovik/Android-Downloader");
			}

			if (!bAccept) {
				mConnection
						.setRequestProperty(
								"Accept",
								"application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6");
			}

			if (!bAcceptLanguage) {
				mConnection.setRequestProperty("Accept-Language", "zh-cn,en-us,en;q=0.8");
			}

			if (!bConnection) {
				mConnection.setRequestProperty("Connection", "Keep-Alive");
			}

			if (cook != null && cook.length() > 0) {
				mConnection.setRequestProperty("Cookie", cook);
			}

			DownloadService.log("HttpConn connection header " + cook);

			// For GET and HEAD nothing is sent here. The request goes out when processResponse
			// calls getResponseCode, so network failures at that point are not retried by this
			// method.
			if (req.method.equalsIgnoreCase("POST")) {
				if (!bContentType) {
					mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}

				if (req.postData != null) {
					mConnection.setRequestProperty("Content-Length", String.valueOf(req.postData.length));

					mConnection.setDoOutput(true);
					BufferedOutputStream out = new BufferedOutputStream(mConnection.getOutputStream());
					out.write(req.postData);
					out.close();
				}
			} else {
				mConnection.setDoOutput(false);
			}

			return mConnection;

		} catch (ProtocolException e) {
			e.printStackTrace();
			if (mConnection != null) {
				DownloadService.log("HttpConn error thread: " + Thread.currentThread().getId() + " retry: " + retry + " conn timeout: " + mConnection.getConnectTimeout()
						+ " socket timeout: " + mConnection.getReadTimeout());
				mConnection.disconnect();
			}
			return null;
		} catch (IOException e) {
			e.printStackTrace();

			// Retries recursively with a longer timeout. After the sixth failure, onError receives
			// CONN_IO_ERROR and null is returned.
			retry++;
			if (retry > MAX_IO_ERROR_RETRY) {
				if (listener != null) {
					listener.onError(CONN_IO_ERROR, -1, -1);
				}

				return null;
			}

			if (mConnection != null) {
				DownloadService.log("HttpConn error thread: " + Thread.currentThread().getId() + " retry: " + retry + " conn timeout: " + mConnection.getConnectTimeout()
						+ " socket timeout: " + mConnection.getReadTimeout());
				mConnection.disconnect();
			}

			return executeConnection(req, cook, retry, listener);
		}
	}

	/**
	 * 返回null就是有问题了。
	 */
	private InputStream processResponse(Request req, HttpURLConnection conn, IListener listener, int redirectCount) throws IOException {
		++redirectCount;

		if (redirectCount > MAXREDIRECT) {
			return null;
		}

		// Cleared on every hop, so only the final response's headers remain.
		properties.clear();

		statusCode = conn.getResponseCode();

		// Codes below 200 or at 400 and above return null, and statusCode still holds the code. A
		// 3xx without Location falls through and returns its body.
		if ((statusCode < 200) || (statusCode >= 400)) {
			return null;
		}

		String strKey = null;
		String strValue = null;
		String strLocation = null;
		bGzip = false;
		int nIndex = 0;

		// Header index 0 on a desktop JVM is the status line, whose key is null: it is skipped.
		while (true) {
			strKey = conn.getHeaderFieldKey(nIndex);
			strValue = conn.getHeaderField(nIndex);
			nIndex += 1;

			// Index 0 is skipped only when its key is null; the loop then ends at the first index
			// with a null key or value.
			if (strKey == null && nIndex == 1) continue;

			if (strKey == null || strValue == null) {
				break;
			}

			String lower = strKey.toLowerCase();
			if (properties.get(lower) == null)
				properties.put(lower, strValue);

			if (strKey.equalsIgnoreCase("Location")) {
				strLocation = strValue;
			} else if (strKey.equalsIgnoreCase("Content-Encoding") || strKey.equalsIgnoreCase("X_Enc")) {
				if (strValue.contains("gzip") || strValue.contains("x-gzip")) {
					bGzip = true;
				}
			} else if (strKey.equalsIgnoreCase("Set-Cookie") || strKey.equalsIgnoreCase("Set-Cookie2")
					|| strKey.equalsIgnoreCase("X_Sck")) {
				// Split on commas, except those following a weekday name inside an expiry date
				String weeks[] = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
				StringBuilder str = new StringBuilder();
				char szValue[] = strValue.toCharArray();

				// Each cookie is passed to CookieMgr trimmed. Example: "a=1,b=2" gives "a=1" and
				// "b=2", while in "x=1; expires=Mon, ..." the comma after "Mon" is kept because
				// the three preceding characters name a weekday.
				for (int i = 0; i < szValue.length; i++) {
					if ((szValue[i] == ',') || (i == (szValue.length - 1))) {
						if ((szValue[i] == ',') && (i >= 3)) {
							boolean bFind = false;
							char szWeek[] = new char[3];
							szWeek[0] = szValue[i - 3];
							szWeek[1] = szValue[i - 2];
							szWeek[2] = szValue[i - 1];
							String strStringWeek = String.valueOf(szWeek);

							for (int j = 0; j < weeks.length; j++) {
								if (strStringWeek.equalsIgnoreCase(weeks[j])) {
									bFind = true;
									break;
								}
							}

							if (!bFind) {
								CookieMgr.setCookies(req, str.toString().trim());
								str.setLength(0);
							} else {
								str.append(szValue[i]);
							}
						} else if (i == (szValue.length - 1)) {
							str.append(szValue[i]);
							CookieMgr.setCookies(req, str.toString().trim());
							str.setLength(0);
						}
					} else {
						str.append(szValue[i]);
					}
				}
			}
		}

		/*
		 * Follow redirects that carry a Location header
		 */
		if ((statusCode >= 300) && (statusCode < 400) && (strLocation != null)) {
			// A Location without "://" is resolved against the current request's scheme, host and
			// port. The port is written only when it differs from 80 for http or 443 for https.
			if (strLocation.contains("://") == false) {
				String strHost = CookieMgr.getHostFromURL(req.url);
				int nPort = CookieMgr.getPortFromURL(req.url);
				boolean bHttps = req.url.regionMatches(true, 0, "https://", 0, 8);
				String strScheme = bHttps ? "https://" : "http://";
				int nDefaultPort = bHttps ? 443 : 80;

				if (strLocation.startsWith("/")) {
					if (nPort == nDefaultPort) {
						strLocation = strScheme + strHost + strLocation;
					} else {
						strLocation = strScheme + strHost + ":" + Integer.toString(nPort) + strLocation;
					}
				} else {
					String strFile = CookieMgr.getPathFromURL(req.url);
					// Drops everything after the last slash of the path so a relative Location
					// resolves against its directory. A path whose only slash is at index 0 is
					// kept whole.
					int nLast = strFile.lastIndexOf('/');
					if (nLast > 0)
						strFile = strFile.substring(0, nLast + 1);

					if (nPort == nDefaultPort) {
						strLocation = strScheme + strHost + strFile + strLocation;
					} else {
						strLocation = strScheme + strHost + ":" + Integer.toString(nPort) + strFile + strLocation;
					}
				}
			}

			// Backslashes are turned into forward slashes before the URL is reused.
			strLocation = strLocation.replace('\\', '/');

			req.url = strLocation;
			currentURL = strLocation;
			// The new hop goes through openHttp again, so checkSpecial, query arguments and
			// cookies are applied to the redirect target.
			HttpURLConnection connection = openHttp(req, listener);
			if (connection != null) {
				return processResponse(req, connection, listener, redirectCount);
			} else {
				return null;
			}
		} else {
			return conn.getInputStream();
		}
	}

	//////////////////////////////////////////////////
	// Rewrites Gmail addresses in the URL when a mail session cookie exists
	private void checkSpecial(Request req) {
		// One-element arrays act as out-parameters filled by CookieMgr.getEffectiveURL.
		boolean etSSL[] = new boolean[1];
		boolean bReferer[] = new boolean[1];
		String referer[] = new String[1];

		CookieMgr.getEffectiveURL(req, referer, etSSL, bReferer);
		String ndomin = null;

		if (referer[0].startsWith("http://mail.google.com")) {
			ndomin = "mail.google.com%2F";
		}
		else if (referer[0].startsWith("http://www.gmail.com")) {
			ndomin = "www.gmail.com%2F";
		}
		else if (referer[0].startsWith("http://m.gmail.com")) {
			ndomin = "m.gmail.com%2F";
		}
		else if (referer[0].startsWith("http://gmail.google.com")) {
			ndomin = "gmail.google.com%2F";
		}

		// Rewrites only when the referer is flagged and matches one of the listed mail hosts, and
		// only if CookieMgr holds cookies for a conversion URL on the request's host.
		if (ndomin != null && bReferer[0]) {
			String strTemp = CookieMgr.getHostFromURL(req.url);
			Request reqNew = new Request();
			reqNew.url = "http://" + strTemp + "/cgi-bin/convert.cgi?url=https%3a%2f%2fmail.google.com%2fmail%2fh";
			String str = CookieMgr.getCookies(reqNew);

			//is logined and have cookies
			if (str != null) {
				// String.replace changes every occurrence of the encoded host prefix in the URL.
				req.url = req.url.replace(ndomin, "mail.google.com%2fmail%2fh");
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// 根据 url 获取去掉 host 部分的 url

	public static String getLastPartofURL(String input) {
		if ((input == null) || input.equals("")) {
			return null;
		}

		if (!input.startsWith("http://")) {
			return null;
		}

		String szString = input.substring(7);
		String result = "/";

		int nIndex = szString.indexOf("/");

		if (nIndex > 0) {
			result = szString.substring(nIndex);
		}

		return result;
	}

	//////////////////////////////////////////////////////////
	public InputStream doRequest(String url, String method, Header[] headers, Header[] otherHeader, byte[] postData, OutputStream aOutStream, IListener argListener) {

		// The scheme check is case-sensitive.
		if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
			return null;
		}

		int retry = 0;

		// Sleeps at most three times for one second while the shared flag is false.
		while (!networkAvailable && retry++ < 3) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!networkAvailable) {
			if (argListener != null) {
				argListener.onError(CONN_NO_NETWORK, -1, -1);
			}
			return null;
		}

		InputStream inputStream;
		Request request = new Request();

		int MAX_POSTDATA_LEN = 1024;

		// Any method other than HEAD or POST, including null or empty, becomes GET.
		if ((method == null) || "".equals(method)) {
			request.method = "GET";
		} else {
			if (method.equalsIgnoreCase("HEAD")) {
				request.method = "HEAD";
			} else if (method.equalsIgnoreCase("POST")) {
				request.method = "POST";
			} else {
				request.method = "GET";
			}
		}
		request.url = url;
		request.getArgs = otherHeader;
		request.postData = postData;
		request.header = headers;

		// For these POSTs, data that starts with "url=http" and is longer than 19 bytes is copied
		// from index 17, or 18 when byte 8 is 's', into urlInPostData.
		if (url.contains("submit.cgi") || request.url.contains("jsevent.cgi")) {
			int nIndex = 0;

			if (request.method.equalsIgnoreCase("POST")) {
				if (postData.length > 19) {
					if (postData[0] == 'u' && postData[1] == 'r' && postData[2] == 'l' && postData[3] == '=' && postData[4] == 'h' && postData[5] == 't' && postData[6] == 't'
							&& postData[7] == 'p') {
						if ((postData[8] == 's')) {
							nIndex = 18;
						} else {
							nIndex = 17;
						}

						StringBuilder szBuf = new StringBuilder();
						while (nIndex < postData.length) {
							byte szChar = postData[nIndex];

							// Copying stops at the first '&' or at index 1024, so at most 1007
							// bytes are copied when starting from index 17.
							if (szChar == '&' || nIndex >= MAX_POSTDATA_LEN) {
								break;
							}

							szBuf.append((char) szChar);

							++nIndex;
						}

						String domain = szBuf.toString();
						request.urlInPostData = "http://" + domain;
					}
				}
			}
		}

		// openHttp returns null after a ProtocolException or once the I/O retries are used up.
		HttpURLConnection conn = openHttp(request, argListener);
		mConnection = conn;
		if ((conn == null)) {
			return null;
		}
		try {
			// Timeouts and other I/O errors here give null without calling the listener.
			inputStream = processResponse(request, conn, argListener, 0);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			DownloadService.log("processResponse error thread: " + Thread.currentThread().getId() + " conn timeout: " + mConnection.getConnectTimeout() + " socket timeout: "
					+ mConnection.getReadTimeout());
			inputStream = null;
		} catch (IOException e) {
			e.printStackTrace();
			inputStream = null;
		}

		// Without an output stream the body is buffered and gunzipped when flagged. With one,
		// CacheStream copies the raw, still-compressed bytes into aOutStream before any
		// gunzipping.
		if (inputStream != null) {
			try {
				if (aOutStream == null) {
					if (bGzip) {
						return new BufferedInputStream(new GZIPInputStream(inputStream));
					} else {
						return new BufferedInputStream(inputStream);
					}
				} else {
					cacheStream_DoRequst = new CacheStream(inputStream, aOutStream);
					if (bGzip) {
						// The GZIPInputStream constructor reads the gzip header at once, so a bad
						// header ends in the IOException branch below.
						return new GZIPInputStream(cacheStream_DoRequst);
					} else {
						return cacheStream_DoRequst;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}
		} else {
			// On failure the first-hop connection is dropped; getStatusCode still tells an HTTP
			// error from a network one.
			mConnection.disconnect();
			mConnection = null;
		}

		return null;
	}

	/**
	 * Reflects the last response processed.
	 */
	public boolean isZipFormat() {
		return bGzip;
	}

	/**
	 * Disconnects the stored connection and ignores any exception.
	 */
	public void releaseRes() {
		try {
			if (mConnection != null) {
				mConnection.disconnect();
				mConnection = null;
			}
			System.gc();
		} catch (Exception e) {
		}
	}
}
