/*
 * Keeps a download log in the app's private files directory and uploads it to a fixed endpoint.
 * addADownloadLog builds one form-style line per download and writeALineLog appends it, first
 * deleting the whole file once it has grown past LogFileLength. startPostDLLog runs postALogFile
 * on a new thread. That method reads up to the same limit with readFileData, POSTs it with
 * doPostLog, and deletes the file when the reply matches LogOK. The two file methods are
 * synchronized on the instance, so a write and an upload through the same DLLog never overlap, but
 * separate instances share no lock.
 */
package com.cynovik.downloader.service;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DLLog {
	/**
	 * Cap of 61440 bytes, used both for the rollover at write time and as the read limit for an
	 * upload.
	 */
	private static final int LogFileLength = 1024 * 60;
	/**
	 * 服务器返回的状态码为如下代码，则表示log发送成功
	 */
	private static final String LogOK = "200";
	private final static String contentType = "application/x-www-form-urlencoded";
	private static final String logFileName = "dm.log";
	private static final String postLogUrl = "http://android.appstore.example/api/android/appstore/v2/realtime";
	private Context context;
	public DLLog(Context context) {
		this.context = context;
	}
	
	/**
	 * Null arguments are refused. Only url is URL-encoded; info is appended exactly as given.
	 */
	public boolean addADownloadLog(final String url, final String info) {
		if (url == null || info==null ) {
			return false;
		}
		return writeALineLog("url=" + URLEncoder.encode(url) + "&" + "info=" + info);
	}
	
	private synchronized boolean writeALineLog(final String newData) {
		if (newData == null || context==null) {
			return false; 
		}
		DownloadService.log("LXS==>DL==> writeALineLog, newData=" + newData);
		File path = context.getFilesDir();
		File file = new File(path, logFileName);
		// The log is dropped whole rather than trimmed. A file at 61441 bytes is deleted, and the
		// new line starts a fresh file.
		if (file.length() > LogFileLength) {
			file.delete();
		}
		
		FileWriter out = null;
		BufferedWriter bw = null;
		try {
			// Append mode keeps earlier lines, and it creates the file again if it was just
			// deleted.
			out = new FileWriter(file, true);
			bw = new BufferedWriter(out);
			bw.write(newData);
			bw.newLine();
			bw.flush();
			
			// The finally block still runs after this return, so the writers are closed before
			// true reaches the caller.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	private synchronized void postALogFile() {
		File path = context.getFilesDir();
		File file = new File(path, logFileName);
		if (!file.exists()) {
			return;
		}
		
		// Clamped to the cap. A file of 70000 bytes, which one long write can produce, is read
		// with a limit of 61440.
		int postLength =(int) file.length();
		if (postLength > LogFileLength) {
			postLength = LogFileLength;
		}
		final String postUrl = getWholePostLogUrl();
		String postData = readFileData(file, postLength);
		DownloadService.log("LXS==>DL==> postALogFile, postData=" + postData);
		String responseCode = doPostLog(postUrl, postData);
		DownloadService.log("LXS==>DL==> postALogFile, response=" + responseCode);
		
		// The response body, not the HTTP status, is compared with LogOK, ignoring case. Any other
		// reply, or an empty string from a failed request, leaves the file in place to be sent
		// again next time.
		if ((responseCode != null && responseCode.equalsIgnoreCase(LogOK)) 
				|| postLength > LogFileLength) {
			file.delete();
		} 
	}
	
	/**
	 * Reads whole UTF-8 lines and ends each with CRLF. It stops after the line that takes the
	 * running count past postLength, so the result can exceed the limit by one line. The count is
	 * characters plus one per line, not bytes. If reading fails, whatever was read so far is
	 * returned, or an empty string.
	 */
	public String readFileData(File file, int postLength) {
		String result = "";
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader bufferReader = null;
		try {
			is = new FileInputStream(file);
			isr = new InputStreamReader(is, "utf-8");
			bufferReader = new BufferedReader(isr);
			String inputLine = "";
			int readLength = 0;

			while ((inputLine = bufferReader.readLine()) != null) {
				result += (inputLine + "\r\n");
				readLength += inputLine.length() + 1;
				if (readLength > postLength) {
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
	
	/**
	 * Returns at once. The caller learns nothing about whether the upload succeeded.
	 */
	public void startPostDLLog() {
		new Thread() {
			@Override
			public void run() {
				postALogFile();
			}
		}.start();
	}
	
	/**
	 * Sends postData as a UTF-8 form body with 10-second connect and read timeouts. It returns the
	 * response lines joined without their breaks. Null comes back only for null arguments. If any
	 * step throws, the exception is printed and the body read so far, often empty, is returned.
	 */
	public String doPostLog(String urlStr, String postData) {
		if (urlStr == null || postData == null) {
			return null;
		}

		HttpURLConnection httpConn = null;
		StringBuffer responseStr = new StringBuffer();
		BufferedReader in = null;
		DataOutputStream out = null;
		InputStreamReader isr = null;	
		try {
			URL url = new URL(urlStr);
			httpConn = (HttpURLConnection) url.openConnection();

			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setConnectTimeout(10 * 1000);
			httpConn.setReadTimeout(10 * 1000);
			// 设置消息的请求头
			byte[] postBytes = postData.getBytes("utf-8");
			// The length is taken from the encoded bytes, not postData.length(), because non-ASCII
			// characters take several bytes in UTF-8.
			httpConn.setRequestProperty("Content-length", Integer
					.toString(postBytes.length));
			httpConn.setRequestProperty("Content-Type", contentType);
			httpConn.setRequestMethod("POST");

			// 写入请求到消息的请求体中
			out = new DataOutputStream(httpConn.getOutputStream());
			out.write(postBytes);
			out.close();
			
			isr = new InputStreamReader(httpConn.getInputStream(), "utf-8");
			in = new BufferedReader(isr);
			
			String tmpbuf = "";
			while ((tmpbuf = in.readLine()) != null) {
				responseStr.append(tmpbuf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return responseStr.toString();
	}
	
	private String getWholePostLogUrl() {
		return postLogUrl;
	}
}
