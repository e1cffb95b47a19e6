/*
 * Wraps one OkHttpClient for file uploads. The constructor builds the client with 60-second
 * timeouts, a retry interceptor, a connection pool and TLS based on the platform's default trust
 * manager. postFileSync sends a file through FileLimitRateRequestBody on the calling thread and
 * turns the outcome into an int. postFileAsync sends a file without a rate limit and reports the
 * result through ResultCallback on an OkHttp background thread. handleHttpException maps
 * exceptions from the sync path to ErrorCode values.
 */
package com.evrefen.android.logan.java.http;

import com.evrefen.android.logan.java.api.ErrorCode;
import com.evrefen.android.logan.java.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class OkHttpUtils {
    private OkHttpClient mOkHttpClient;
    public static final String USER_AGENT = "User-Agent";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final int NETWORK_TIMEOUT = 60;
    private static final String TAG = OkHttpUtils.class.getSimpleName();

    public OkHttpUtils() {
        SSLSocketClient sslSocketClient = new SSLSocketClient();
        TrustManager[] managers = sslSocketClient.getTrustManager();
        X509TrustManager x509TrustManager=null;
        // getTrustManager returns null when the platform factory fails or does not yield exactly
        // one X509TrustManager. In that case no socket factory is set and OkHttp keeps its own TLS
        // defaults.
        if (null != managers) {
           x509TrustManager = (X509TrustManager) managers[0];
        }
        OkhttpRetryInterceptor retryInterceptor = new OkhttpRetryInterceptor.Builder().executionCount(3).retryInterval(50).build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true)
                .addInterceptor(retryInterceptor)
                .connectTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(NETWORK_TIMEOUT, TimeUnit.SECONDS);
        if (x509TrustManager != null) {
            builder.sslSocketFactory(sslSocketClient.getSSLSocketFactory(), x509TrustManager);
        }

        builder.hostnameVerifier(sslSocketClient.getHostnameVerifier())
                .connectionPool(new ConnectionPool(5,1, TimeUnit.MINUTES));

        mOkHttpClient = builder.build();
    }


    /**
     * Returns 0 on a 2xx reply, the HTTP status itself on any other reply (for example 500), or a
     * negative ErrorCode when the call throws. rateLimit goes straight to FileLimitRateRequestBody
     * as its per-second rate. The method blocks until the upload finishes.
     */
    public int postFileSync(final String url, String filepath, int rateLimit) {
        RequestBody fileBody = new FileLimitRateRequestBody(new File(filepath), rateLimit);
        Request request = new Request.Builder()
                .post(fileBody)
                .url(url)
                .build();
        LogUtil.e(TAG, "postFileSync: url "+url+" filepath " + filepath +" rateLimit " +rateLimit);
        int errorCode =0;
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
               // Reading the body to a string consumes and closes it, which returns the connection
               // to the pool.
               response.body().string();
               errorCode = response.code();
                LogUtil.e(TAG, "postFileSync: code "+errorCode+"上传成功 ");
                // The status code is only logged; success is reported as 0.
                errorCode = 0;
            }else {
                errorCode = response.code();
                // Closing here frees the connection, since the body is never read on this branch.
                response.close();
                LogUtil.e(TAG, "postFileSync: 上传失败!!!!! ");

            }
        } catch (Exception e) {
            LogUtil.e(TAG, "上传异常: e: " + e.getMessage());
            e.printStackTrace();
            errorCode =  handleHttpException(e);
        }
        return errorCode;
    }

    public void postFileAsync(final String url, File file, final ResultCallback callback) {
        // This path has no rate limit, so the whole file goes out at OkHttp's own pace.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Request request = new Request.Builder()
                .post(fileBody).url(url)
                .build();
        doResult(callback, request);
    }

    private void doResult(final ResultCallback callback, Request request) {
        // enqueue returns at once; later, one of onFailure or onResponse runs on an OkHttp worker
        // thread, so the callback runs off the caller's thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failcallback(callback, e);
                call.cancel();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String strs = response.message();
                    if (response.isSuccessful()) {
                        successCallback(callback, strs, response.body().string());
                    } else {
                        // A non-2xx reply is reported as a failure whose message is the status
                        // code, e.g. "404".
                        failcallback(callback, new RuntimeException(response.code() + ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failcallback(callback, e);
                } finally {
                    // Runs on every path, so the response is closed even after the body was read
                    // or a callback threw.
                    response.close();
                }
            }
        });
    }

    private void failcallback(ResultCallback callback, Exception e) {
        if (callback != null) {
            callback.onFail(e);
        }
    }

    /**
     * Only the body string reaches the callback; the status message argument is dropped.
     */
    private void successCallback(ResultCallback callback, String msg, String s) {
        if (callback != null) {
            callback.onSuccess(s);
        }
    }

    private void successCallback(ResultCallback callback, Response response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    class SSLSocketClient {

        //获取这个SSLSocketFactory
        public SSLSocketFactory getSSLSocketFactory() {
            try {
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, getTrustManager(), new SecureRandom());
                return sslContext.getSocketFactory();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Builds a trust manager factory over the default system key store and requires exactly
         * one X509TrustManager. On any exception, including the IllegalStateException thrown for
         * an unexpected set, it prints the trace and returns null.
         */
        private TrustManager[] getTrustManager() {
            try {
                  TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                  trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));

                }else {
                    X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                    return new TrustManager[]{trustManager};
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        //获取HostnameVerifier
        public HostnameVerifier getHostnameVerifier() {
            return new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    // Delegates each check to the platform's default HTTPS hostname verifier, so
                    // hostname checks match HttpsURLConnection.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            };
        }
    }

    public interface ResultCallback<T> {
        void onSuccess(T response);
        void onFail(Exception e);
    }


    /**
     * Checks run in order and the first match wins. A SocketTimeoutException gives
     * RECEIVE_TIMEOUT, ConnectException or ConnectTimeoutException gives CONNECT_TIMEOUT, a TLS
     * handshake failure gives SSL_VERIFICATION_FAILED, an unknown host gives DNS_RESOLVE_FAIL, and
     * NullPointerException gives CODE_ERROR. Every other exception, such as a
     * FileNotFoundException for a missing file, is reported as SEND_TIMEOUT.
     */
    private int  handleHttpException(Exception e){
        if (e instanceof SocketTimeoutException){
            return ErrorCode.RECEIVE_TIMEOUT;
        }else if (e instanceof ConnectException){
            return ErrorCode.CONNECT_TIMEOUT;
        }else if( e instanceof ConnectTimeoutException){
            return ErrorCode.CONNECT_TIMEOUT;
        }else if(e instanceof SSLHandshakeException){
            return ErrorCode.SSL_VERIFICATION_FAILED;
        } else if(e instanceof UnknownHostException) {
            return ErrorCode.DNS_RESOLVE_FAIL;
        }else if(e instanceof NullPointerException){
            return ErrorCode.CODE_ERROR;
        }else {
            return ErrorCode.SEND_TIMEOUT;
        }
    }
}
