/* Stand-in for the RevenueCat SDK (not served here): one product of an offering. */
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

public class Package {
    private final String identifier;
    private final PackageType packageType;
    private final SkuDetails product;
    private final String offering;

    Package(String identifier, PackageType packageType, SkuDetails product, String offering) {
        this.identifier = identifier;
        this.packageType = packageType;
        this.product = product;
        this.offering = offering;
    }

    public String getIdentifier() {
        return identifier;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public SkuDetails getProduct() {
        return product;
    }

    public String getOffering() {
        return offering;
    }
}
