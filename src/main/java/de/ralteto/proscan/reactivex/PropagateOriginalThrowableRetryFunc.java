/*
 * Turns a stream of errors into the stream that decides on retries: each error is flat-mapped to
 * the shouldRetry observable, whose items become the output, while a 401 server error ends the
 * output at once. When that observable fails with the "Pseudo exception" message, the error being
 * handled is emitted in its place, so subscribers see the real cause.
 */
package de.ralteto.proscan.reactivex;

import de.ralteto.proscan.APIServerError;

import rx.Observable;
import rx.functions.Func1;

public class PropagateOriginalThrowableRetryFunc implements Func1<Observable<? extends Throwable>, Observable<?>> {
    /**
     * Subscribed anew for every non-401 error, with the same instance reused across all of them.
     */
    private Observable<Boolean> shouldRetryObservable;

    public PropagateOriginalThrowableRetryFunc(Observable<Boolean> shouldRetryObservable) {
        this.shouldRetryObservable = shouldRetryObservable;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> observable) {
        return observable.flatMap(new Func1<Throwable, Observable<?>>() {
            @Override
            public Observable<?> call(final Throwable throwable) {
                if (throwable instanceof APIServerError && ((APIServerError)throwable).getStatusCode() == 401) {
                    // 401 errors skip the retry check and end the stream with the original error
                    return Observable.error(throwable);
                }

                return shouldRetryObservable.onErrorResumeNext(new Func1<Throwable, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Throwable e) {
                        // Any other failure of the shouldRetry observable passes through
                        // unchanged.
                        if (!"Pseudo exception".equals(e.getMessage())) {
                            return Observable.error(e);
                        } else {
                            // Replace the pseudo exception with the original error
                            return Observable.error(throwable);
                        }
                    }
                });
            }
        });
    }
}
