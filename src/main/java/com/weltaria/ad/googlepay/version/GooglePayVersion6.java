package com.weltaria.ad.googlepay.version;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AUpc;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Nq;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.mk;
import com.android.billingclient.api.oEawb;
import com.weltaria.ad.googlepay.listener.ProductInfoListener;
import com.weltaria.ad.googlepay.listener.QueryPurchasesRunnableListener;
import com.weltaria.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the ProductDetails-based billing calls. The productDetail passed in must be a
 * ProductDetails from queryProductDetails below.
 */
public class GooglePayVersion6 implements IGooglePayVersion {
    private String TAG = "PayModule-PayManager-GooglePayVersion6";

    @Override
    public void purchaseFlow(BillingClient billingClient,Activity activity, String sku, Object productDetail,String placement) {

        ProductDetails productDetailsObject = (ProductDetails) productDetail;
        LogUtil.d(TAG, "根据产品详情想谷歌发起购买：initiatePurchaseFlow() " + productDetailsObject.toString());

        ArrayList<BillingFlowParams.Vs> productDetailsParamsList = new ArrayList<>();
        // The offer token is attached only when skps() returns "subs" and Kl() is non-null. An
        // empty Kl() list makes get(0) throw IndexOutOfBoundsException.
        if ("subs".equals(productDetailsObject.skps()) && productDetailsObject.Kl() != null) {// subs
            productDetailsParamsList.add(
                    BillingFlowParams.Vs.mv()
                            .OVH(productDetailsObject)
                            // offer token of the first subscription offer
                            .Vs(((ProductDetails.skps) productDetailsObject.Kl().get(0)).mv())
                            .mv()
            );
        } else {// inapp
            // Any other product is sent without an offer token.
            productDetailsParamsList.add(
                    BillingFlowParams.Vs.mv()
                            .OVH(productDetailsObject)
                            .mv()
            );
        }

        // Launch the billing flow
        BillingFlowParams.mv billingFlowParamsBuilder = BillingFlowParams.mv();
        billingFlowParamsBuilder.Vs(placement);
        billingFlowParamsBuilder.OVH(sku);
        // The list always holds exactly one entry, so each flow buys one product.
        billingFlowParamsBuilder.skps(productDetailsParamsList);//设置商品信息
        billingClient.iqfbQ(activity, billingFlowParamsBuilder.mv());
    }

    @Override
    public void queryProductDetails(BillingClient billingClient, String productType, List<String> skuList, final ProductInfoListener listener) {
        LogUtil.d(TAG, "开始查询商品详情 ： queryProductDetails ");
        List<oEawb.Vs> products = new ArrayList<>();

        // Every sku is tagged with the same productType, so one call queries one product type. An
        // empty skuList sends an empty product list.
        for (String sku : skuList) {
            oEawb.Vs product = oEawb.Vs.mv()
                    .Vs(sku)
                    .OVH(productType).mv();
            products.add(product);
        }

        oEawb.mv params = oEawb.mv();
        params.Vs(products);

        // Results arrive asynchronously and are passed to the listener unchanged.
        billingClient.Zi(params.mv(),
                new com.android.billingclient.api.ErQTn_2() {
                    @Override
                    public void onProductDetailsResponse(AUpc billingResult,
                                                         List<ProductDetails> productList) {
                        listener.onProductDetailsResponse(billingResult,productList);
                    }
                }
        );
    }

    @Override
    public void queryPurchases(final BillingClient billingClient, final QueryPurchasesRunnableListener queryPurchasesRunnableListener) {
        LogUtil.d(TAG, "开始查询已拥有商品 queryPurchases");
        // Start time for the elapsed-time log in the callback.
        final long time = System.currentTimeMillis();
        mk.mv params = mk.mv()
                .Vs("inapp");
        billingClient.ZHSwU(params.mv(), new Nq() {
            @Override
            public void onQueryPurchasesResponse(@NonNull AUpc billingResult, @NonNull List<Purchase> purchasesList) {
                LogUtil.d(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (queryPurchasesRunnableListener.subscriptionsSupported()) {
                    LogUtil.d(TAG, "support subscriptions");
                    // Chained inside the in-app callback for the same reason as in
                    // GooglePayVersion4, so the listener is called once with both kinds together.
                    billingClient.ZHSwU(
                            mk.mv()
                                    .Vs("subs")
                                    .mv(), new Nq() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull AUpc subsResult, @NonNull List<Purchase> subsPurchasesList) {
                                    if (subsResult.Vs() == 0) {
                                        // Subscriptions are appended after in-app purchases in the
                                        // same list. The listener gets the in-app query's result
                                        // object.
                                        purchasesList.addAll(subsPurchasesList);
                                        LogUtil.d(TAG, "onQueryPurchasesFinished---1");
                                        queryPurchasesRunnableListener.queryPurchasesFinished(billingResult, purchasesList);
                                    }else {
                                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                                    }
                                }
                            });
                } else if (billingResult.Vs() == 0) {
                    LogUtil.d(TAG, "Skipped subscription purchases query since they are not supported");
                    LogUtil.d(TAG, "onQueryPurchasesFinished---2");
                    queryPurchasesRunnableListener.queryPurchasesFinished(billingResult, purchasesList);
                }else {
                    LogUtil.d(TAG, "queryPurchases() got an error response code: " + billingResult.Vs());
                }
            }
        });
    }
}
