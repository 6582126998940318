package com.sylelia.reactivex.rxokhttp.functions;

import java.util.Collection;
import java.util.function.Function;

/**
 * Function from a response string to a collection of results.
 */
public interface StringResponseToCollectionTransformer<R>
    extends Function<String, Collection<R>> {

}
