/*
 * Retrofit endpoint declarations for purchase verification, subscription expiry and account-hold
 * checks, product lists and a per-package status lookup.
 */
package com.syvano.webservice;

import com.syvano.webservice.requests.PurchaseDetailsRequest;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ConnectionInterface {

    /**
     * A leading slash resolves against the host root and ignores any path in the base URL; the
     * next two endpoints do the same.
     */
    @POST("/examplews4/purchases/VerifyPurchase")
    Call<Object> verifyPurchase(@Body PurchaseDetailsRequest requestBody);

    /**
     * The map is sent as the request body through the configured converter, and the response is
     * decoded as a list.
     */
    @POST("/examplews4/subscriptions/PurchaseExpiryCheck")
    Call<List<Object>> getExpiredPurchases(@Body Map<String, String> packageNameWrapper);

    @POST("/examplews4/subscriptions/GetAccountHoldStatus")
    Call<Object> getAccountHoldStatus(@Body Map<String, String> packageNameWrapper);


    /**
     * Without a leading slash, this path and the ones below are resolved relative to the base URL
     * path.
     */
    @POST("purchasedetails2")
    Call<Object> getPurchaseDetails(@Body PurchaseDetailsRequest requestBody);

    @POST("skudetails2")
    Call<Object> getSkus(@Body String type);

    /**
     * Retrofit URL-encodes packageName into the path segment.
     */
    @GET("{packageName}/skulist.json")
    Call<Object> getSkusOld(@Path("packageName") String packageName);

    @GET("{packageName}")
    Call<Object> getGooglePlayStatus(@Path("packageName") String packageName);

}
