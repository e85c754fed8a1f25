/*
 * Holds a notification response decoded by Gson, with each field mapped through SerializedName to
 * the JSON key of the same name. Every value is kept as a String, counts and flags included, so
 * callers must parse them (for example Integer.parseInt on count) and must allow null for keys
 * that are absent.
 */
package com.torleza.vertilincres.residences.app.util;

import com.google.gson.annotations.SerializedName;

public class NotificationRes {
    @SerializedName("count")
    String count;

    @SerializedName("message")
    String message;

    @SerializedName("success")
    String success;

    @SerializedName("errorMessage")
    String errorMessage;

    @SerializedName("httpStatus")
    String httpStatus;

    public NotificationRes(String count, String message, String success, String errorMessage, String httpStatus) {
        this.count = count;
        this.message = message;
        this.success = success;
        this.errorMessage = errorMessage;
        this.httpStatus = httpStatus;
    }

    /**
     * No-argument constructor for Gson to use; any field missing from the JSON stays null.
     */
    public NotificationRes() {
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the raw success text, not a boolean, so callers compare it as a string.
     */
    public String isSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(String httpStatus) {
        this.httpStatus = httpStatus;
    }
}
