/*
 * Builder gathers the try count and the pause, build hands the builder to the private constructor
 * that copies both into final fields, and intercept then loops on chain.proceed. The try count
 * lives in a local variable, so one instance can serve many calls at once.
 */
package com.evrefen.android.logan.java.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a call at most executionCount times in all, trying again after an IOException or a non-2xx
 * response and waiting retryInterval ms between tries. The last response is returned, or the last
 * IOException thrown.
 */
public class OkhttpRetryInterceptor implements Interceptor {

    private final int executionCount;
    private final long retryInterval;

    private OkhttpRetryInterceptor(Builder builder) {
        executionCount = builder.executionCount;
        retryInterval = builder.retryInterval;
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        int execution = 0;
        while (true) {
            execution++;
            try {
                Response response = chain.proceed(chain.request());
                // The first try sets execution to 1, so an executionCount of 0 or less still makes
                // exactly one try. With a count of 3 and two 500 answers before a 200, the third
                // try returns the 200.
                if (response.isSuccessful() || execution >= executionCount) {
                    return response;
                }
                // The failed response is closed before the next try because it is never returned,
                // so nothing else would close it and release its body and connection.
                response.close();
            } catch (IOException e) {
                if (execution >= executionCount) {
                    throw e;
                }
            }
            // This is reached only after a failed try with tries left; a retryInterval of 0 goes
            // straight on to the next try.
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the wait ends as an IOException, the only
                // checked exception intercept may throw, so the call stops instead of retrying.
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }

    public static class Builder {
        /**
         * The default of 1 means one try and no retry.
         */
        private int executionCount = 1;
        private long retryInterval = 0;

        public Builder executionCount(int executionCount) {
            this.executionCount = executionCount;
            return this;
        }

        public Builder retryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public OkhttpRetryInterceptor build() {
            return new OkhttpRetryInterceptor(this);
        }
    }
}
