/*
 * Retrofit declaration that fetches the consent JSON file for a package name and decodes it into
 * ConsentInfo through the configured converter.
 */
package com.syvano.consentmodule.webservice;

import consent.ConsentInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ConnectionInterface {

    @GET("consents/{packageName}/consentfile.json")
    Call<ConsentInfo> getConsentInfo(@Path("packageName") String packageName);

}
