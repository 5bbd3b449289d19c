package com.cynovik.downloader.network;

/**
 * Interface to cancel download
 */
public interface DoCancelInterface {
	/**
	 * set cancel
	 */
	public void setCancel(boolean b);

	/**
	 * set Do Retry
	 */
	public void setDoRetry(boolean b);
}
