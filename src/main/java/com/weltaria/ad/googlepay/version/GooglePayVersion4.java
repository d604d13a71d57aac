/*
 * Implements IGooglePayVersion on the SkuDetails-based Play Billing API. purchaseFlow casts the
 * opaque product detail to SkuDetails and launches the billing screen. queryProductDetails hands
 * the asynchronous result straight to ProductInfoListener.onSkuDetailsResponse. queryPurchases
 * first queries in-app purchases and, when the listener reports subscription support, chains a
 * subscription query and merges both lists before reporting once.
 */
package com.weltaria.ad.googlepay.version;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.weltaria.ad.googlepay.listener.ProductInfoListener;
import com.weltaria.ad.googlepay.listener.QueryPurchasesRunnableListener;
import com.weltaria.common.utils.LogUtil;

import java.util.List;

public class GooglePayVersion4 implements IGooglePayVersion {
    private String TAG = "PayManager-GooglePayVersion4";

    @Override
    public void purchaseFlow(BillingClient billingClient, Activity activity, String sku, Object productDetail, String placement) {
        // productDetail must be a SkuDetails, as delivered by queryProductDetails here; any other
        // type throws ClassCastException.
        SkuDetails skuDetails = (SkuDetails) productDetail;
        LogUtil.d(TAG, "根据产品详情想谷歌发起购买 initiatePurchaseFlow() " + skuDetails.toString());
        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
        paramsBuilder.setObfuscatedAccountId(placement);
        paramsBuilder.setObfuscatedProfileId(sku);
        paramsBuilder.setSkuDetails(skuDetails);
        billingClient.launchBillingFlow(activity, paramsBuilder.build());
    }

    // 查询产品详情
    @Override
    public void queryProductDetails(BillingClient billingClient, String productType, List<String> skuList, final ProductInfoListener listener) {
        LogUtil.d(TAG, "开始查询商品详情 ： queryProductDetails ");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(productType);
        // The response is forwarded unchanged, including error results and a possibly null list;
        // the listener must check the response code.
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
            }
        });
    }

    @Override
    public void queryPurchases(BillingClient billingClient, final QueryPurchasesRunnableListener queryPurchasesRunnableListener) {
        // Captured before the asynchronous call so the callback can log the round-trip time.
        final long time = System.currentTimeMillis();
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchasesList) {
                LogUtil.d(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (queryPurchasesRunnableListener.subscriptionsSupported()) {
                    LogUtil.d(TAG, "support subscriptions");
                    billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {

                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult subsResult, @NonNull List<Purchase> subsPurchasesList) {
                            if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Appends subscription purchases to the list received from the
                                // in-app query, so the listener gets one combined list with the
                                // in-app BillingResult.
                                purchasesList.addAll(subsPurchasesList);
                                LogUtil.d(TAG, "onQueryPurchasesFinished---1");
                                queryPurchasesRunnableListener.queryPurchasesFinished(billingResult, purchasesList);
                            } else {
                                // After a subscription error, only a log is written and
                                // queryPurchasesFinished is not called.
                                Log.e(TAG, "Got an error response trying to query subscription purchases");
                            }
                        }
                    });
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtil.d(TAG, "Skipped subscription purchases query since they are not supported");
                    LogUtil.d(TAG, "onQueryPurchasesFinished---2");
                    queryPurchasesRunnableListener.queryPurchasesFinished(billingResult, purchasesList);
                } else {
                    // An in-app error without subscription support also ends with a log only; the
                    // listener hears nothing.
                    LogUtil.d(TAG, "queryPurchases() got an error response code: " + billingResult.getResponseCode());
                }
            }
        });
    }


}
