/*
 * Implements IGooglePayVersion on the ProductDetails-based Play Billing API. purchaseFlow casts
 * the opaque product detail to ProductDetails and wraps it in a one-item parameter list. For
 * subscriptions, that item also carries the first offer's token. queryProductDetails turns each
 * SKU into a QueryProductDetailsParams.Product of the given type and forwards the asynchronous
 * response to ProductInfoListener.onProductDetailsResponse. queryPurchases runs an in-app query,
 * optionally chains a subscription query, and reports one merged list through
 * QueryPurchasesRunnableListener.
 */
package com.weltaria.ad.googlepay.version;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.weltaria.ad.googlepay.listener.ProductInfoListener;
import com.weltaria.ad.googlepay.listener.QueryPurchasesRunnableListener;
import com.weltaria.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GooglePayVersion6 implements IGooglePayVersion {
    private String TAG = "PayModule-PayManager-GooglePayVersion6";

    @Override
    public void purchaseFlow(BillingClient billingClient,Activity activity, String sku, Object productDetail,String placement) {

        // productDetail must be a ProductDetails from queryProductDetails here; a SkuDetails would
        // throw ClassCastException.
        ProductDetails productDetailsObject = (ProductDetails) productDetail;
        LogUtil.d(TAG, "根据产品详情想谷歌发起购买：initiatePurchaseFlow() " + productDetailsObject.toString());

        // The billing flow takes a list, but exactly one product is added in either branch below,
        // so one purchase is launched per call.
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // The offer token is attached only when getProductType() returns "subs" and
        // getSubscriptionOfferDetails() is non-null. An empty offer list makes get(0) throw
        // IndexOutOfBoundsException.
        if ("subs".equals(productDetailsObject.getProductType()) && productDetailsObject.getSubscriptionOfferDetails() != null) {// subs
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailsObject)
                            // offer token of the first subscription offer
                            .setOfferToken(productDetailsObject.getSubscriptionOfferDetails().get(0).getOfferToken())
                            .build()
            );
        } else {// inapp
            // In-app products need no offer token. A "subs" product whose offer details are null
            // also lands here without one.
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailsObject)
                            .build()
            );
        }

        // Launch the billing flow
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setObfuscatedAccountId(placement);
        billingFlowParamsBuilder.setObfuscatedProfileId(sku);
        billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);//设置商品信息
        billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
    }

    @Override
    public void queryProductDetails(BillingClient billingClient, String productType, List<String> skuList, final ProductInfoListener listener) {
        LogUtil.d(TAG, "开始查询商品详情 ： queryProductDetails ");
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();

        // Every product in one request gets the same productType, so in-app and subscription SKUs
        // need separate calls. For example, ["a","b"] with "inapp" gives two inapp entries.
        for (String sku : skuList) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType).build();
            products.add(product);
        }

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(products);

        billingClient.queryProductDetailsAsync(params.build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productList) {
                        // Passed through as received, including failures, so the listener must
                        // inspect billingResult.
                        listener.onProductDetailsResponse(billingResult,productList);
                    }
                }
        );
    }

    @Override
    public void queryPurchases(final BillingClient billingClient, final QueryPurchasesRunnableListener queryPurchasesRunnableListener) {
        LogUtil.d(TAG, "开始查询已拥有商品 queryPurchases");
        final long time = System.currentTimeMillis();
        // The product type is fixed to "inapp" here; subscriptions are fetched only by the nested
        // query below.
        QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder()
                .setProductType("inapp");
        billingClient.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchasesList) {
                LogUtil.d(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (queryPurchasesRunnableListener.subscriptionsSupported()) {
                    LogUtil.d(TAG, "support subscriptions");
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType("subs")
                                    .build(), new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult subsResult, @NonNull List<Purchase> subsPurchasesList) {
                                    // Only the subscription query's response code is checked; an
                                    // in-app failure on this path is not examined.
                                    if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Merges subscription purchases into the in-app list, and
                                        // the in-app BillingResult, not subsResult, is reported
                                        // with it.
                                        purchasesList.addAll(subsPurchasesList);
                                        LogUtil.d(TAG, "onQueryPurchasesFinished---1");
                                        queryPurchasesRunnableListener.queryPurchasesFinished(billingResult, purchasesList);
                                    }else {
                                        // No listener callback follows a subscription error, only
                                        // this log.
                                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                                    }
                                }
                            });
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d(TAG, "Skipped subscription purchases query since they are not supported");
                    LogUtil.d(TAG, "onQueryPurchasesFinished---2");
                    queryPurchasesRunnableListener.queryPurchasesFinished(billingResult, purchasesList);
                }else {
                    // Likewise, an in-app error with subscriptions unsupported is only logged.
                    LogUtil.d(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                }
            }
        });
    }
}
