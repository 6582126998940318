/*
 * Function whose apply may throw IOException, and identity returns its input unchanged.
 */
package com.sylelia.reactivex.rxokhttp.functions;

import java.io.IOException;

@FunctionalInterface
public interface IoFunction<T, R> {

  static <T> IoFunction<T, T> identity() {
    return t->t;
  }

  R apply(T t) throws IOException;
}
