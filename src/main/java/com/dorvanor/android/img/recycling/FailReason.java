/*
 * Pairs a FailType with the Throwable behind an image download or processing failure. Two static
 * helpers work with it: one maps a failure to a localized user message, and the other recognizes
 * out-of-disk-space I/O errors by their message text. FailType lists the failure categories and
 * includes a SUCCESS value.
 */
package com.dorvanor.android.img.recycling;

import android.content.Context;
import android.text.TextUtils;

import com.dorvanor.android.R;

import java.io.IOException;

/**
 * 封装一个图片下载、处理失败的原因
 */
public class FailReason {

    /** 失败信息类型 */
    private final FailType type;

    /** 下载失败、处理失败时的异常对象 */
    private final Throwable cause;

    /**
     * @param type
     *            失败类型
     * @param cause
     *            失败时的异常对象
     */
    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    /**
     * @return the type
     */
    public FailType getType() {
        return type;
    }

    /**
     * @return the cause
     */
    public Throwable getCause() {
        return cause;
    }

    public static String translateErrorMessage(Context context, FailReason failReason) {
        String resultMessage;
        // A null failReason, which loadImage passes for an empty uri, yields only the generic
        // error text with no detail suffix.
        if (failReason != null) {
            FailType failType = failReason.getType();
            // Only NETWORK_DENIED and DISK_NO_SPACE get specific messages; every other type,
            // SUCCESS included, falls back to the generic text.
            if (failType == FailType.NETWORK_DENIED) {
                resultMessage = context.getApplicationContext().getString(R.string.network_exception);
            } else if (failType == FailType.DISK_NO_SPACE) {
                resultMessage = context.getApplicationContext().getString(R.string.disk_no_space_exception);
            } else {
                resultMessage = context.getApplicationContext().getString(R.string.imageloader_error_other);
            }

            // The cause is appended through string concatenation, so the result is the chosen
            // message followed by ", detail:" and the Throwable's toString(), or the text null
            // when there is no cause.
            resultMessage += ", detail:" + failReason.getCause();
        }
        else {
            resultMessage = context.getApplicationContext().getString(R.string.imageloader_error_other);
        }
        return resultMessage;
    }

    public static boolean isDiskNoSpaceException(Throwable ex) {

        // Only an IOException with a non-empty message can match; any other Throwable, including
        // null, returns false.
        if (ex instanceof IOException) {
            IOException ioexception = (IOException) ex;
            final String errorMsg = ioexception.getMessage();
            if (!TextUtils.isEmpty(errorMsg)) {
                // Matching is a case-sensitive substring test on either the errno name or its
                // text, so a longer message that merely contains one of them still counts as out
                // of space.
                if (errorMsg.contains("ENOSPC") /* no space left on device */
                        || errorMsg.contains("No space left on device")) {/* fail detail msg */
                    return true;
                }
            }
        }
        return false;
    }

    /** 错误信息类型 */
    public static enum FailType {
        /** 成功 */
        SUCCESS,
                /** I/O error流错误 */
                IO_ERROR,
                /** 磁盘空间不足 */
                DISK_NO_SPACE,
                /** 无法解码 */
                DECODING_ERROR,
                /** 网络错误 */
                NETWORK_DENIED,
                /** 禁止下载 */
                DONOT_ALLOW_DOWNLOAD,
                /** 内存溢出 */
                OUT_OF_MEMORY,
                /** 未知错误 */
                UNKNOWN
    }

}
