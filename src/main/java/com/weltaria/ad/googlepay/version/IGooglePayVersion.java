/*
 * Lets callers launch purchases, look up product details and query owned purchases without
 * depending on a billing API generation; GooglePayVersion4 and GooglePayVersion6 implement it
 * here.
 */
package com.weltaria.ad.googlepay.version;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.weltaria.ad.googlepay.listener.ProductInfoListener;
import com.weltaria.ad.googlepay.listener.QueryPurchasesRunnableListener;

import java.util.List;

public interface IGooglePayVersion {

    /**
     * productDetail is typed Object so each implementation can cast it to its own detail type.
     */
    void purchaseFlow(BillingClient billingClient,Activity activity, String sku, Object productDetail, String placement);

    void queryProductDetails(BillingClient billingClient, String productType, List<String> skuList, final ProductInfoListener listener);

    public void queryPurchases(BillingClient billingClient, final QueryPurchasesRunnableListener queryPurchasesRunnableListener);

}
