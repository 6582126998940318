package com.sylelia.reactivex.rxokhttp;

/**
 * The status of an HTTP response: its code and message.
 */
public final class HttpStatus {
  private final int code;
  private final String message;

  private HttpStatus(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public static HttpStatus of(int code, String message) {
    return new HttpStatus(code, message);
  }

  public int code() {
    return code;
  }

  public String message() {
    return message;
  }
}
