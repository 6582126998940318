/*
 * Maps a response string to a result, and identityOp returns the string itself.
 */
package com.sylelia.reactivex.rxokhttp.functions;

import java.util.Arrays;
import java.util.function.Function;

public interface StringResponseTransformer<R>
    extends Function<String, R> {

  static StringResponseTransformer<String> identityOp() {
    return s -> s;
  }
  /**
   * Wraps the single result of apply in a fixed-size, one-element list.
   */
  default StringResponseToCollectionTransformer<R> toCollectionTransformer() {
    return s -> Arrays.asList(apply(s));
  }
}
