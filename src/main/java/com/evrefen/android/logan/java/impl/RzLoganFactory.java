/*
 * Validates a logger configuration and builds the native-backed logger from it.
 * createRzLoganInstance runs its checks in a fixed order: context, config, file directory, upload
 * address, file size, then upload interval. The first failure throws an IllegalArgumentException
 * that wraps a LoganException with ERR_INVALID_ARGUMENT. Before the new RzLoganImp is returned,
 * upload may be switched off on the caller's config object.
 */
package com.evrefen.android.logan.java.impl;

import android.content.Context;
import android.text.TextUtils;

import com.evrefen.android.logan.java.api.ErrorCode;
import com.evrefen.android.logan.java.api.LoganException;
import com.evrefen.android.logan.java.api.RzLogan;
import com.evrefen.android.logan.java.api.RzLoganConfig;
import com.evrefen.android.logan.java.utils.RegMatcherUtil;

import java.util.regex.Pattern;

public class RzLoganFactory {

    /**
     * @return RzLogan 初始化
     */
    public static RzLogan createRzLoganInstance(Context context, RzLoganConfig config) {
        if (context == null) {
            throw new IllegalArgumentException(new LoganException(ErrorCode.ERR_INVALID_ARGUMENT,
                    "context can`t null,please check context argument"));
        }

        if (config == null) {
            throw new IllegalArgumentException(new LoganException(ErrorCode.ERR_INVALID_ARGUMENT,
                    "config can`t null,please check config argument"));
        }

        if (TextUtils.isEmpty(config.getFileDir())) {
            throw new IllegalArgumentException(new LoganException(ErrorCode.ERR_INVALID_ARGUMENT,
                    "LoganConfig.fileDir can`t null,please check!!!"));
        }

        // The path is lowercased before the prefix test, so "/Data/User/0/app" passes. Only paths
        // under /data/user/ or /storage/emulated/ are accepted.
        if (config.getFileDir() != null) {
            String fileDirLower = config.getFileDir().toLowerCase();
            boolean illegalAndroidFilePath = !(fileDirLower.startsWith("/data/user/") || fileDirLower.startsWith("/storage/emulated/"));
            if (illegalAndroidFilePath) {
                throw new IllegalArgumentException(new LoganException(ErrorCode.ERR_INVALID_ARGUMENT,
                        "illegal android fileDir, please check!"));
            }
        }

        // A null or empty address does not fail. It turns upload off on the caller's own config
        // object instead.
        if (config.getUploadAddress() == null || "".equals(config.getUploadAddress())) {
            config.setUpload(false);
        }

        // Pattern.matches needs the whole address to fit URL_PATTERN_1, so any trailing query
        // string makes it fail.
        if (!TextUtils.isEmpty(config.getUploadAddress()) && !Pattern.matches(RegMatcherUtil.URL_PATTERN_1, config.getUploadAddress())) {
            throw new IllegalArgumentException(new LoganException(ErrorCode.ERR_INVALID_ARGUMENT,
                    "illegal upload address"));
        }

        // Both bounds are inclusive: 1024 and 5242880 pass, while 1023 and 5242881 throw.
        if (1024 > config.getFileMaxSize() || config.getFileMaxSize() > 5 * 1024 * 1024) {
            throw new IllegalArgumentException(new LoganException(ErrorCode.ERR_INVALID_ARGUMENT,
                    "Logan file size should in 1024 ～ 5242880"));
        }

        // The interval is in milliseconds, from 60000 to 86400000 inclusive. For example, 30000
        // (30 s) throws.
        if (1 * 60 * 1000L > config.getUploadInternal() || config.getUploadInternal() > 24 * 60 * 60 * 1000L) {
            throw new IllegalArgumentException(new LoganException(ErrorCode.ERR_INVALID_ARGUMENT,
                    " Logan upload interval should in 60s ～ 86400s(one day)"));
        }

        return new RzLoganImp(context, config);
    }

}
