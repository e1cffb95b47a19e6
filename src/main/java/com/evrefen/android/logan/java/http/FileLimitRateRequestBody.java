/*
 * Streams a file as an octet-stream OkHttp request body while capping throughput. writeTo reads
 * the file in chunks of up to 1024 bytes into the sink's buffer and splits time into 20 ms slices.
 * Once a slice has carried its byte quota, the thread sleeps for whatever is left of that slice.
 */
package com.evrefen.android.logan.java.http;

import com.evrefen.android.logan.java.utils.LogUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileLimitRateRequestBody extends RequestBody {

    private File mFile;
    private int mMaxRate;

    private static final String TAG = "OKHttpUtils-FileLimitRateRequestBody: ";
    private static final int SLICES_PER_SECOND = 50;


    public FileLimitRateRequestBody(File file, int maxRate) {
        super();
        LogUtil.i(TAG,"上传file: "+ file.getAbsolutePath() + " 限速Kb: "+maxRate);
        this.mFile = file;
        this.mMaxRate = maxRate;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public void writeTo(@NotNull BufferedSink sink) throws IOException {
        LogUtil.e(TAG,mFile.length()+"");
        Source source = Okio.source(mFile);


        long read = 0L;
        long totalBytesRead = 0L;
        long sliceStartTime = System.currentTimeMillis();
        long sliceStartBytes = 0L;

        long readSize = 1024;

        // The rate is multiplied by 1024 and split over 50 slices. For example, maxRate 100 gives
        // 102400 / 50 = 2048 bytes per 20 ms slice, about 100 KiB per second. With maxRate 0 the
        // quota is 0, so every read ends a slice and may sleep.
        long perSliceBytes = (mMaxRate*1024)/SLICES_PER_SECOND;
        long perSliceMillis = 1000/SLICES_PER_SECOND;
        long sliceElapsed;
        try {
            while ((read = source.read(sink.getBuffer(), readSize)) != -1L ) {
                totalBytesRead+=read;
                // Pushes full buffer segments to the network so the buffer does not grow with the
                // file; any partial segment goes out when OkHttp finishes the body.
                sink.emitCompleteSegments();

                if ((totalBytesRead - sliceStartBytes) >= perSliceBytes) {
                    sliceElapsed = System.currentTimeMillis() - sliceStartTime;
                    if (sliceElapsed < perSliceMillis) {
                        try {
                            LogUtil.e(TAG,"has writeTo: " + totalBytesRead + ", sleep: " + (perSliceMillis - sliceElapsed));
                            Thread.sleep(perSliceMillis - sliceElapsed);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sliceStartBytes = totalBytesRead;
                    sliceStartTime = System.currentTimeMillis();
                }

            }
        } finally {
            source.close();
        }


        LogUtil.e(TAG, "====write finish====111");


    }
}
