/*
 * Maps an OkHttp Response to a result, with factories for the response itself, its status code and
 * message, or a body transformer.
 */
package com.sylelia.reactivex.rxokhttp.functions;

import com.sylelia.reactivex.rxokhttp.HttpStatus;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public interface ResponseTransformer<R>
    extends IoFunction<Response, R> {

  static ResponseTransformer<Response> identity() {
    return r -> r;
  }
  static ResponseTransformer<HttpStatus> httpStatus() {
    return r -> {
      return HttpStatus.of(r.code(),r.message());
    };
  }

  /**
   * Try-with-resources closes the body after the transformer returns, so the result must not read
   * it later. An IOException is rethrown unchecked.
   */
  static <T> ResponseTransformer<T> fromBody(ResponseBodyTransformer<T> transformer) {
    return r -> {
      try(ResponseBody body = r.body()) {
        return transformer.apply(body);
      }
      catch (IOException ioex) {
        throw new RuntimeException(ioex);
      }
    };

  }
}
