/*
 * Declares a Retrofit service in which every endpoint takes its whole address from the caller
 * through @Url, so no path or query is built here, and relative strings resolve against the base
 * URL set in RestClient. Two POST calls have their replies converted by the XML converter into
 * allowedAccess and session objects. Every GET returns the raw ResponseBody, which the caller
 * reads and closes.
 */
package com.torleza.vertilincres.residences.app.services;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.torleza.vertilincres.residences.app.entities.allowedAccess;
import com.torleza.vertilincres.residences.app.entities.session;

import okhttp3.ResponseBody;

public interface AuthService
{
    /**
     * The method declares no body, so any parameters must be carried in the URL string itself.
     */
    @POST
    Call<allowedAccess> getAuthentication(@Url String url);

    @GET
    Call<ResponseBody> getActivities(@Url String url);

    @GET
    Call<ResponseBody> getReservationActivities(@Url String url);

    @GET
    Call<ResponseBody> getSetReservation(@Url String url);

    @GET
    Call<ResponseBody> getPhone(@Url String url);

    @GET
    Call<ResponseBody> getUsers(@Url String url);

    @GET
    Call<ResponseBody> getMenu(@Url String url);

    @GET
    Call<ResponseBody> setAAEP(@Url String url);

    @GET
    Call<ResponseBody> setEndpoint(@Url String url);

    @GET
    Call<ResponseBody> openDoor(@Url String url);

    @GET
    Call<ResponseBody> getActivity(@Url String url);

    @GET
    Call<ResponseBody> getBeacons(@Url String url);

    @GET
    Call<ResponseBody> changePassword(@Url String url);

    @GET
    Call<ResponseBody> getInvitationCode(@Url String url);

    @GET
    Call<ResponseBody> transferKey(@Url String url);

    @GET
    Call<ResponseBody> deRegisterKey(@Url String url);

    @GET
    Call<ResponseBody> requestKeys(@Url String url);

    @GET
    Call<ResponseBody> getDetailActivities(@Url String url);

    @GET
    Call<ResponseBody> getDocumentsActivities(@Url String url);

    @GET
    Call<ResponseBody> users(@Url String url);

    /**
     * Same pattern as getAuthentication: a POST with everything in the URL, and the XML reply is
     * mapped onto session.
     */
    @POST
    Call<session> getSession(@Url String url);

    @GET
    Call<ResponseBody> doLogOut(@Url String url);
}
