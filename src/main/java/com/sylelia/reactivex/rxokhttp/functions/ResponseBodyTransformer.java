/*
 * IoFunction that maps an OkHttp ResponseBody to a result.
 */
package com.sylelia.reactivex.rxokhttp.functions;

import com.squareup.okhttp.ResponseBody;

public interface ResponseBodyTransformer<R>
    extends IoFunction<ResponseBody, R> {

}
