/*
 * Builds request URLs and runs simple HTTP GET and POST calls, returning the status code and the
 * body together as a Response. UrlParamsBuilder produces URLs that start with a key, a timestamp,
 * the app name and the version, followed by any extra parameters. executeHttpGet and
 * executeHttpPost each open a connection through createHttpUrlConnection, read it with
 * readDataFromURLConnection, which drains the stream through input2byte, and then disconnect.
 * Failures along that path return null instead of throwing. getHttpResponseCode takes a separate
 * route through the Apache client and reports 0 when the request fails.
 */
package com.dalvolin.gamemaster.engine.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Http工具类
 *  
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/**
	 * 是否记录日志
	 */
	public static boolean LOG = false;

	/**
	 * HTTP连接超时时间(6秒)
	 */
	private static final int TIMEOUT_CONNECT = 6 * 1000;

	/**
	 * HTTP读入超时时间(6秒)
	 */
	private static final int TIMEOUT_READ = 6 * 1000;

	/**
	 * HTTP 请求Key
	 */
	private static String REQUEST_KEY = "YOUR_REQUEST_KEY";

	/**
	 * 创建使用一个URL
	 *
	 * @param url URL字符串
	 * @return 底层系统创建URL对象；如果创建失败，则返回null
	 */
	public static URL createURL(String url) {
		URL result;
		try {
			// MalformedURLException is a subclass of IOException, so a badly formed string ends in
			// the catch and the method returns null.
			result = new URL(url);
		} catch (IOException e) {
			if (LOG) {
				e.printStackTrace();
			}
			result = null;
		}
		return result;
	}

	/**
	 * 创建URL
	 *
	 * @param appName 游戏名称
	 * @param appVersion 游戏版本
	 * @param path URL路径部分(比如"http://127.0.0.1/api")
	 * @param params 其他参数，以key-value的形式添加到URL
	 * @return 创建结果，如果URL格式有问题，则返回null
	 */
	public static URL createURL(String appName, String appVersion, String path, Map<String, String> params) {
		// The builder adds the key, timestamp, app and ver parameters before the entries of
		// params.
		return new UrlParamsBuilder(path, appName, appVersion, params).createURL();
	}

	/**
	 * 将输入流的内容全部读入，转换为byte[]返回
	 *
	 * @param inStream 输入流
	 * @return 从流中读取的数据
	 * @throws IOException 读取发生异常
	 * <!-- for http -->
	 */
	public static final byte[] input2byte(InputStream inStream) throws IOException {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[1000];
		// Reads in 1000-byte chunks until read returns 0 or less (-1 marks the end of the stream);
		// for example, a 2500-byte body arrives as 1000, 1000 and 500 bytes. The stream is not
		// closed here; readDataFromURLConnection closes it.
		while (true) {
			int rc = inStream.read(buff, 0, 1000);
			if (rc > 0) {
				swapStream.write(buff, 0, rc);
			} else {
				break;
			}
		}
		return swapStream.toByteArray();
	}


	private enum Method {
		/**
		 * 使用GET方法
		 */
		GET,

		/**
		 * 使用POST方法
		 */
		POST,

		/**
		 * 使用DELETE方法
		 */
		DELETE
	}

	/**
	 * 创建一个HttpURLConnection（但不连接）。
	 * 如果参数method是POST，则返回的HttpURLConnection已经设定为可读可写。
	 *  
	 * @param url 要连接的URL
	 * @param method 连接方法，可以是GET、POST和DELETE
	 * @return 如果出错立即返回null；否则返回HttpURLConnection对象。
	 */
	private static HttpURLConnection createHttpUrlConnection(URL url, Method method) {
		if (url == null) {
			if (LOG) Log.w(TAG, "createHttpUrlConnection() failed, url is null");
			return null;
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection)url.openConnection();
			String methodString;
			// Any value other than POST or DELETE falls through to GET.
			switch (method) {
				case POST: methodString = "POST"; break;
				case DELETE: methodString =  "DELETE"; break;
				default: methodString = "GET"; break;
			}
			conn.setRequestMethod(methodString);
		} catch (IOException e) {
			if (LOG) {
				e.printStackTrace();
			}
			return null;
		}
		conn.setConnectTimeout(TIMEOUT_CONNECT);
		conn.setReadTimeout(TIMEOUT_READ);
		conn.setDoInput(true);
		// Only POST enables output, because executeHttpPost writes the body through
		// getOutputStream.
		if (method == Method.POST) {
			conn.setRequestProperty("Content-Type", "*");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
		} else {
			conn.setRequestProperty("Content-Type", "text/html");
		}
		return conn;
	}

	/**
	 * 从给定的HTTP连接中获取服务器返回数据。
	 * 如果出错，返回null，否则返回服务器返回的HTTP连接状态码（200、404、500等）和数据（可能为null）。 
	 *  
	 * @param connection 给定的HTTP连接
	 * @return 返回服务器的返回数据。 
	 */
	private static Response readDataFromURLConnection(HttpURLConnection connection) {
		InputStream in = null;
		Response result = null;
		if (connection != null) {
			try {
				// The status code is read first. Any later exception, while opening or reading the
				// input stream, leaves the result null, and the code is discarded.
				final int code = connection.getResponseCode();
				in = connection.getInputStream();
				result = new Response(code, input2byte(in));
			} catch (Exception e) { 
				if (LOG) e.printStackTrace();
			} finally {
				Misc.close(in);
			}
		}
		return result;
	}

	/**
	 * 得到HTTP响应码
	 */
	public static int getHttpResponseCode(String url){
		HttpClient httpclient = new DefaultHttpClient();
		// With redirect handling turned off, a 3xx status is reported as it is instead of the
		// status of the redirect target.
		httpclient.getParams().setParameter("http.protocol.handle-redirects", false);
		HttpParams params = httpclient.getParams();
		params.setParameter("http.connection.timeout", TIMEOUT_CONNECT);
		params.setParameter("http.socket.timeout", TIMEOUT_READ);
		HttpGet httpGet = new HttpGet(url);
		// 0 is returned when execute throws, so callers can tell that no response arrived from any
		// real HTTP status.
		int code = 0;
		try{
			HttpResponse response = httpclient.execute(httpGet);
			code = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			if (LOG) {
				e.printStackTrace();
			}
		} finally {
			// Each call creates its own client, so its connection manager is shut down here to
			// release that client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return code;
	}

	/**
	 * 使用HTTP GET方法获取给定URL的数据，返回HTTP代码、数据
	 *  
	 * @param url 给定URL
	 * @return 如果出错则返回null，否则返回HTTP代码、数据。
	 * <!-- for http -->
	 */
	public static Response executeHttpGet(URL url) {
		Response result = null;
		HttpURLConnection connection = createHttpUrlConnection(url, Method.GET);
		if (connection != null) {
			if (LOG) {
				Log.i(TAG, "Try to HTTP get ...");
				Log.i(TAG, connection.getURL().toString());
			}
			result = readDataFromURLConnection(connection);
			// Disconnect runs after the body has been read in full, because
			// readDataFromURLConnection copies it into a byte array first.
			connection.disconnect();
		}
		return result;
	}

	/**
	 * 使用HTTP POST方法上传数据到服务器，并返回服务器返回码、数据。
	 *  
	 * @param url 服务器URL
	 * @param postData 要通过HTTP POST发送的数据。
	 * @return 返回服务器返回的数据。如果出错则返回null。
	 * <!-- for http -->
	 */
    public static Response executeHttpPost(URL url, byte[] postData) {
		Response result = null;
		HttpURLConnection connection = createHttpUrlConnection(url, Method.POST);
		if (connection != null) {
			if (LOG) {
				Log.i(TAG, "Try to HTTP post ...");
				Log.i(TAG, connection.getURL().toString());
			}
			// A null or empty body skips the write, and the POST is sent with no content.
			if (postData != null && postData.length > 0) {
				OutputStream output = null;
				try {
					output = connection.getOutputStream();
					output.write(postData);
					output.flush();
				} catch (IOException e) {
					if (LOG) {
						e.printStackTrace();
					}
					// A failed body write disconnects and returns null, so no response is read for
					// a request that was only partly sent.
					connection.disconnect();
					return result;
				} finally {
					Misc.close(output);
				}
			}
			result = readDataFromURLConnection(connection);
			connection.disconnect();
		}
		return result;
	}


	/**
	 * 表示一个HTTP请求的服务器应答的结构。 
	 *  
	 */
	public static class Response {
		/**
		 * 应答码
		 */		
		public final int code;

		/**
		 * 应答数据
		 */		
		public final byte[] data;

		/**
		 * 构造方法
		 *  
		 * @param code 应答码，即服务器返回的HTTP状态码（200、404等）
		 * @param data 应答数据
		 */
		public Response(int code, byte[] data) {
			this.code = code;
			this.data = data;
		}
	}


	/**
	 * 用来构造URL的查询参数类
	 *  
	 */
	public static class UrlParamsBuilder {

		private final StringBuilder sb;
		private int paramCount;

		/**
		 * 构造一个UrlParamsBuilder
		 *  
		 * @param path URL路径部分（比如"http://127.0.0.1/api/login"）
		 * @param appName 游戏名称
		 * @param appVer 游戏版本号
		 * @param other 其他参数，以key-value的形式添加到URL
		 */
		public UrlParamsBuilder(String path, String appName, String appVer, Map<String, String> other) {

			// path must be non-null, since its length sizes the buffer. It is assumed to carry no
			// query yet, because the first appended parameter always starts with '?'.
			sb = new StringBuilder(path.length() + 256);
			sb.append(path);

			// The timestamp is in whole seconds: 12345678 ms gives "12345".
			String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
			// key is the hex form of the MD5 of REQUEST_KEY followed by the timestamp, so it
			// changes every second along with the timestamp.
			String key = StringUtils.toHexString(MD5.digest(new StringBuilder(REQUEST_KEY).append(timestamp).toString()));

			append("key", key);
			append("timestamp", timestamp);
			append("app", appName);
			append("ver", appVer);

			if (other != null) {
				// Extra parameters follow in the map's iteration order, after the four fixed ones.
				for (Map.Entry<String, String> e : other.entrySet()) {
					append(e.getKey(), e.getValue());
				}
			}

		}

		/**
		 * 添加一个key-value
		 *
		 * @param name key
		 * @param value value
		 * @return 返回自己
		 */
		public UrlParamsBuilder append(String name, String value) {
			// The first parameter gets '?' and each later one '&': appending app=x and then ver=1
			// yields "?app=x&ver=1".
			sb.append((paramCount == 0) ? '?' : '&');
			sb.append(Uri.encode(name));
			sb.append('=');
			// A null or empty value still produces "name=" with nothing after the '='. Non-empty
			// values are percent-encoded, so a space becomes %20.
			if (!TextUtils.isEmpty(value)) {
				sb.append(Uri.encode(value));
			}
			paramCount++;
			return this;
		}

		/**
		 * 获取最终构造出的URL字符串
		 *
		 * @return URL字符串
		 */
		@Override
		public String toString(){
			return sb.toString();
		}

		/**
		 * 创建URL
		 *
		 * @return 创建结果，如果URL格式有问题，则返回null
		 */
		public URL createURL() {
			URL url;
			try {
				url = new URL(sb.toString());
			} catch (MalformedURLException e) {
				if (LOG) {
					e.printStackTrace();
				}
				url = null;
			}
			return url;
		}
	}

}
