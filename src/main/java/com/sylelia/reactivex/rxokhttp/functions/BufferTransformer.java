/*
 * Function that turns an okio Buffer into a result, and identityOp returns the buffer unchanged.
 */
package com.sylelia.reactivex.rxokhttp.functions;

import java.util.function.Function;

import okio.Buffer;

public interface BufferTransformer<T>
    extends Function<Buffer, T> {

  static BufferTransformer<Buffer> identityOp() {
    return buffer -> buffer;
  }
}
