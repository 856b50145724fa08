// Stand-in for an in-app billing purchase (see IabHelper).
package com.lorretec.fainotv.util;

public class Purchase {
    final String sku;
    final String originalJson;
    final String signature;

    public Purchase(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
