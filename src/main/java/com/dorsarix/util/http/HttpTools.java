/*
 * Runs one HTTP request on a background thread and reports its outcome to its NetEngItem owner.
 * With no body it sends a GET; with a body it sends a POST, either directly or through a gateway.
 * The cancel method and a TimeOutMointor timer act only by writing the shared mStatus field. The
 * worker thread checks that field between steps and stops when it changes.
 */
package com.dorsarix.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class HttpTools {
	
	/**
	 * Values held in mStatus; the timer acts only on STATUS_START, so a request counts as timed
	 * out only before a 200 response is reached.
	 */
	private static final int STATUS_START = 1;
	private static final int STATUS_OK = 2;
	private static final int STATUS_TIME_OUT = 3;
	private static final int STATUS_CANCELLED = 4;
	private static final int STATUS_FAILED = 5;

	private String mUrl;
	private byte[] mData;

	/**
	 * Written by the worker thread, the timer thread and cancel(); each checkpoint in start()
	 * reads it to decide whether to stop.
	 */
	private volatile int mStatus;
	private boolean mIsWap;
	private NetEngItem mOwner;
	private TimeOutMointor mointor;

	public HttpTools(String url, byte[] data, NetEngItem listener, boolean isWap) {
		this.mUrl = url;
		this.mData = data;
		this.mIsWap = isWap;
		this.mOwner = listener;
	}

	/**
	 * Each pass of the loop makes one request to mUrl; a 301 or 302 replaces mUrl with the
	 * Location header and loops, so every redirect hop gets its own 30-second timer.
	 */
	protected void start() {
		new Thread() {
			public void run() {
				try {
					if (mUrl == null) {
						return;
					}
					while (mUrl != null) {
						if (mointor != null) {
							mointor.cancel();
						}
						// The old timer is cancelled first, or its tick would still find
						// STATUS_START and flag the new hop as timed out.
						mointor = new TimeOutMointor();
						mointor.startMointor();
						boolean cancelled;
						synchronized (HttpTools.this) {
							cancelled = mStatus == STATUS_CANCELLED;
							if (!cancelled) {
								mStatus = STATUS_START;
							}
						}
						if (cancelled) {
							mointor.cancel();
							mOwner.cancel();
							return;
						}
						OutputStream outStream = null;
						HttpURLConnection conn = null;
						// No body means a plain GET with default connection settings and no cancel
						// or timeout check before the response code is read.
						if (mData == null) {
							URL getUrl = new URL(mUrl);
							conn = (HttpURLConnection) getUrl.openConnection();
							conn.connect();
						} else {
							if (mIsWap) {
								// Send through the WAP gateway and pass the real host in x-online-host
								String url = "http://10.0.0.172:80/";
								int nPos = mUrl.indexOf("/", 7);
								if (nPos != -1) {
									url += mUrl.substring(nPos + 1);
								} else {
									nPos = mUrl.length();
								}
								String host = mUrl.substring(7, nPos);
								URL requestUrl = new URL(url);
								conn = (HttpURLConnection) requestUrl.openConnection();
								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.setConnectTimeout(20000);
								conn.setRequestProperty("x-online-host", host);
							} else {
								URL requestUrl = new URL(mUrl);
								conn = (HttpURLConnection) requestUrl.openConnection();
								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.setConnectTimeout(20000);
							}
							
							// Checked after the connection object exists but before any bytes are
							// written; a cancel is reported to the owner here, while a timeout
							// returns quietly because the timer already called timeOut().
							if (mStatus == STATUS_CANCELLED) {
								if (conn != null) {
									conn.disconnect();
								}
								mointor.cancel();
								mOwner.cancel();
								return;
							} else if (mStatus == STATUS_TIME_OUT) {
								if (conn != null) {
									conn.disconnect();
								}
								return;
							}
	
							conn.setRequestProperty("Connection", "Keep-Alive");
							conn.setRequestProperty("Accept-Charset", "utf-8;iso-8859-1;");
							conn.setRequestProperty("Accept", "application/octet-stream,*/*");
							conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
							conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							// The length is the raw body size, since mData is written unchanged.
							conn.setRequestProperty("Content-Length", "" + mData.length);
	
							outStream = conn.getOutputStream();
							if (IOTools.write(outStream, mData)) {
								outStream.close();
								outStream = null;
							}
						}
						// Only 301, 302 and 200 are handled; any other code breaks the loop and
						// ends in error().
						int responseCode = conn.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
							// A redirect with no Location header throws, which reaches the outer
							// catch and so error().
							mUrl = conn.getHeaderField("Location");
							if (mUrl == null) {
								throw new IOException("Redirect failed!");
							}
							try {
								if (outStream != null) {
									outStream.close();
									outStream = null;
								}
								conn.disconnect();
								conn = null;
								Thread.sleep(100);
							} catch (Throwable e) {
							}
							continue;
						} else if (responseCode == HttpURLConnection.HTTP_OK) {
							int status;
							synchronized (HttpTools.this) {
								status = mStatus;
								// Setting OK before stopping the timer means a tick that is already
								// due finds a status other than START and does nothing.
								if (status == STATUS_START) {
									mStatus = STATUS_OK;
								}
							}
							if (status == STATUS_CANCELLED) {
								mointor.cancel();
								mOwner.cancel();
								return;
							} else if (status == STATUS_TIME_OUT) {
								return;
							}
							mointor.cancel();
							
							// A positive Content-Length stops reading once that many bytes have
							// arrived; a missing or zero header reads to end of stream, and a
							// non-numeric one throws into the outer catch.
							String sLen = conn.getHeaderField("Content-Length");
							int length = 0;
							if (sLen != null) {
								length = Integer.valueOf(sLen);
							}
							InputStream inStream = conn.getInputStream();
							// Reads in 256-byte chunks and checks for cancel after each chunk, so
							// a long download can stop part way.
							byte[] data = new byte[256];
							ByteArrayOutputStream bOut = new ByteArrayOutputStream();
							byte[] bGet = null;
							try {
								int nPos = 0;
								while (true) {
									int nRead = inStream.read(data);
									if (nRead == -1) {
										bGet = bOut.toByteArray();
										break;
									}
									bOut.write(data, 0, nRead);
									nPos += nRead;
									
									if (mStatus == STATUS_CANCELLED) {
										if (bOut != null) {
											bOut.close();
											bOut = null;
										}
										if (inStream != null) {
											inStream.close();
											inStream = null;
										}
										mOwner.cancel();
										return;
									}
									
									if (length > 0) {
										if (nPos >= length) {
											bGet = bOut.toByteArray();
											break;
										}
									}
								}
							} catch (Exception e) {
								error();
								return;
							} finally {
								if (bOut != null) {
									bOut.close();
								}
								if (inStream != null) {
									inStream.close();
								}
							}
	
							if (mStatus == STATUS_CANCELLED) {
								mOwner.cancel();
								return;
							}
							// The whole body goes through GZip.unGZip before delivery; a null
							// result delivers nothing to the owner.
							GZip gZip = new GZip();
							byte[] bResponse = gZip.unGZip(bGet);
							if (mStatus == STATUS_CANCELLED) {
								mOwner.cancel();
								return;
							}
							if (bResponse != null) {
								mOwner.receiveData(bResponse);
							}
							System.gc();
							return;
						} else {
							try {
								if (outStream != null) {
									outStream.close();
								}
							} catch (IOException e) {
							}
							conn.disconnect();
							break;
						}
					}
					// Reached only when the loop breaks on an unhandled response code.
					error();
					System.gc();
				} catch (Exception e) {
					e.getStackTrace();
					error();
				}
			}
		}.start();
	}

	/**
	 * Skipped after a timeout, so an owner already told of the timeout is not also told of a
	 * failure.
	 */
	private void error() {
		if (mStatus != STATUS_TIME_OUT) {
			mStatus = STATUS_FAILED;
			mOwner.error();
			mointor.cancel();
		}
	}

	/**
	 * Only sets the flag; the worker thread notices it at its next check and sends the owner's
	 * cancel callback from that thread.
	 */
	protected synchronized void cancel() {
		mStatus = STATUS_CANCELLED;
	}

	/**
	 * Each monitor owns one Timer; its task runs once after 30 seconds, and cancel() stops the
	 * timer.
	 */
	private class TimeOutMointor {
		private Timer mTimer;

		private void startMointor() {
			mTimer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					boolean timedOut = false;
					synchronized (HttpTools.this) {
						if (mStatus == STATUS_START) {
							mStatus = STATUS_TIME_OUT;
							timedOut = true;
						}
					}
					if (timedOut) {
						mOwner.timeOut();
					}
				}
			};
			mTimer.schedule(task, 30000L);
		}

		private void cancel() {
			mTimer.cancel();
		}
	}
}
