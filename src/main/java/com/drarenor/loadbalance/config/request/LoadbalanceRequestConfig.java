/*
 * Holds request timeouts and size-limit switches. Every field is final, set once by the
 * constructor and only exposed through getters.
 */
package com.drarenor.loadbalance.config.request;

public class LoadbalanceRequestConfig {

  /**
   * The constructor does not apply these DEFAULT_ constants, so a caller must pass them explicitly
   * to get these values.
   */
  public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = -1;
  public static final int DEFAULT_CONNECT_TIMEOUT = -1;
  public static final int DEFAULT_SOCKET_TIMEOUT = -1;
  /**
   * 10 * 1024 * 1024 evaluates to 10,485,760 as an int, which fits without overflow before it is
   * widened to long.
   */
  public static final long DEFAULT_MAX_REQUEST_SIZE = 10 * 1024 * 1024;
  public static final boolean DEFAULT_ENABLE_REQUEST_SIZE_LIMIT = false;
  public static final boolean DEFAULT_ENABLE_REQUEST_Time_LIMIT = false;

  private final int connectionRequestTimeout;

  private final int connectTimeout;

  private final int socketTimeout;

  private final long maxRequestSize;

  private final boolean enableRequestSizeLimit;

  private final boolean enableRequestTimeLimit;

  /**
   * Arguments are stored exactly as given with no range checks, so negative timeouts or sizes pass
   * through unchanged.
   */
  public LoadbalanceRequestConfig(int connectionRequestTimeout, int connectTimeout, int socketTimeout,
      long maxRequestSize, boolean enableRequestSizeLimit, boolean enableRequestTimeLimit) {
    super();
    this.connectionRequestTimeout = connectionRequestTimeout;
    this.connectTimeout = connectTimeout;
    this.socketTimeout = socketTimeout;
    this.maxRequestSize = maxRequestSize;
    this.enableRequestSizeLimit = enableRequestSizeLimit;
    this.enableRequestTimeLimit = enableRequestTimeLimit;
  }

  public int getConnectionRequestTimeout() {
    return connectionRequestTimeout;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public long getMaxRequestSize() {
    return maxRequestSize;
  }

  public boolean isEnableRequestSizeLimit() {
    return enableRequestSizeLimit;
  }

  public boolean isEnableRequestTimeLimit() {
    return enableRequestTimeLimit;
  }

}
