/*
 * Carries the four values of a purchase lookup and is sent as the body of the purchase endpoints,
 * with JSON keys fixed by @SerializedName.
 */
package com.syvano.webservice.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PurchaseDetailsRequest {
    private static final Gson gson = new Gson();
    private static final Type requestType = new TypeToken<PurchaseDetailsRequest>() {
    }.getType();

    @Expose
    @SerializedName("packageName")
    private final String packageName;
    @Expose
    @SerializedName("sku")
    private final String sku;
    @Expose
    @SerializedName("purchaseToken")
    private final String purchaseToken;

    @Expose
    @SerializedName("orderID")
    private final String orderID;

    public PurchaseDetailsRequest(final String packageName,
                                  final String sku,
                                  final String purchaseToken,
                                  final String orderID) {
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderID = orderID;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PurchaseDetailsRequest)) return false;

        final PurchaseDetailsRequest that = (PurchaseDetailsRequest) o;

        // Equality uses orderID alone. Two requests with the same orderID but different tokens are
        // equal, and so are two requests whose orderID is null.
        return orderID != null ? orderID.equals(that.orderID) : that.orderID == null;
    }

    @Override
    public int hashCode() {
        // Hashes only orderID to stay consistent with equals; a null orderID gives 0.
        return orderID != null ? orderID.hashCode() : 0;
    }
}
