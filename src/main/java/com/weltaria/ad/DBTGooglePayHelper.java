/*
 * Wraps the Google Play Billing client for one app. It connects to the billing service, picks a
 * version-specific implementation once connected, and sends purchase, query, acknowledge and
 * consume requests through executeServiceRequest, so each request runs only after a successful
 * connection. initSDK must be called first because it builds the client and starts the first
 * connection. Requests made while a connection is in progress are queued and run in list order
 * once setup succeeds. Purchase results from Play and from purchase queries both pass through
 * onPurchasesUpdated: they are moved to the main thread, checked against the signature, and handed
 * to the DBTGoogleUpdatesListener. Failures for a launched order go to the DBTGooglePayCallback
 * instead. Product details become DBTProductInfo objects with a numeric price and a currency type
 * looked up in a bundled JSON asset.
 */
package com.weltaria.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltaria.ad.googlepay.listener.ILoadProductInfoListener;
import com.weltaria.ad.googlepay.listener.ProductInfoListener;
import com.weltaria.ad.googlepay.listener.QueryPurchasesRunnableListener;
import com.weltaria.ad.googlepay.version.GooglePayVersion4;
import com.weltaria.ad.googlepay.version.GooglePayVersion6;
import com.weltaria.ad.googlepay.version.IGooglePayVersion;
import com.weltaria.common.utils.LogUtil;
import com.weltaria.pay.PayData;
import com.weltaria.pay.PaySqliteHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBTGooglePayHelper implements PurchasesUpdatedListener {
    private static final String TAG = "PayModule-PayManagerGoogle-DBTGooglePayHelper";
    // 从未与 Google Play 连接
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    // 最近一次连接 Google Play 的返回码
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    // 应用公钥，以 Base64 编码格式
    private static String BASE_64_ENCODED_PUBLIC_KEY = "";
    /**
     * Built in initSDK and set to null by destroy only when the client is ready. Most methods use
     * it without a null check, so initSDK must run before any of them.
     */
    private BillingClient mBillingClient;

    /**
     * Chosen in createGooglePayVersion on every successful setup and null before the first one.
     * Every use sits inside a runnable given to executeServiceRequest, which runs only after
     * mIsServiceConnected is set, and that happens after the version is created.
     */
    private IGooglePayVersion iGooglePayVersion;

    /**
     * Holds the activity passed to initSDK; it is used here only to open the currency asset.
     */
    private Context context;

    /**
     * Loaded lazily from google-currency.json on the first call to queryCountryApiTypeByCode. It
     * maps a three-letter currency code to a type string.
     */
    private Map<String, String> countryApiMap;

    /**
     * Receives setup success, setup failure, each verified purchase list, and the results of both
     * consume and acknowledge.
     */
    private DBTGoogleUpdatesListener mBillingUpdatesListener;

    /**
     * Holds only the verified purchases of the most recent update. It is cleared at the start of
     * each doOnPurchasesUpdated, and the same list instance is handed to the listener, so its
     * contents change on the next update.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Tokens already sent for acknowledge or consume, shared by both paths, so a token is
     * requested only once until removeToBeConsumed drops it. The set is created on first use.
     */
    private Set<String> mTokensToBeConsumed;

    private volatile boolean mIsServiceConnected;//是否连接状态
    private volatile boolean mIsServiceConnecting;//是否正在连接中
    /**
     * Requests queued while a connection is in progress. After a successful setup they run in
     * order and the list is cleared; after a failed setup they stay queued and run on the next
     * successful connection.
     */
    private List<Runnable> connectRunnableCache = new ArrayList<>();

    /**
     * 发起购买信息回调
     */
    private DBTGooglePayCallback mBuyCallback;

    /**
     * 需要验证签名
     */
    public void initSDK(Activity mActivity, String base64PublicKey, DBTGoogleUpdatesListener listener) {
        this.context = mActivity;
        this.BASE_64_ENCODED_PUBLIC_KEY = base64PublicKey;
        mBillingUpdatesListener = listener;
        // Built from the activity. Pending-purchase support is enabled before build so that
        // pending transactions can be delivered to this listener.
        BillingClient.Builder builder = BillingClient.newBuilder(mActivity);
        builder.enablePendingPurchases();
        // This helper is passed as the PurchasesUpdatedListener, so onPurchasesUpdated receives
        // the purchase results.
        builder.setListener(this);
        mBillingClient = builder.build();
        // This runnable is the executeOnSuccess of the first connection, so
        // onBillingClientSetupFinished fires before any requests that were cached during setup.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                log("Setup successful. Querying inventory.");
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    /**
     * 创建 GooglePayVersion 版本实例
     */
    private void createGooglePayVersion() {
        // If the client reports PRODUCT_DETAILS as supported (OK), GooglePayVersion6 is used; any
        // other response code, such as FEATURE_NOT_SUPPORTED, selects GooglePayVersion4.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        log("product_details Result: " + billingResult);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {//支持版本6
            iGooglePayVersion = new GooglePayVersion6();
        } else {
            iGooglePayVersion = new GooglePayVersion4();
        }
    }

    /**
     * 购买结果回调，统一切换到主线程处理
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        // Play may call back on a background thread, and onQueryPurchasesFinished also calls this
        // method. On the main thread the handling runs at once; otherwise it is posted to the main
        // looper, so doOnPurchasesUpdated always runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doOnPurchasesUpdated(billingResult, purchases);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doOnPurchasesUpdated(billingResult, purchases);
                }
            });
        }
    }

    /**
     * 添加新交易以应用程序的内部数据结构
     *
     * @param purchase 新的购买
     */
    private void handlePurchase(Purchase purchase) {
        // The purchase's two values are passed as signed data and signature. A purchase that fails
        // the check is logged and dropped, so the listener never sees it; with a wrong public key,
        // every purchase is dropped this way.
        if (!verifyValidSignature(purchase.OVH(), purchase.AUpc())) {
            LogUtil.e(TAG, "支付失败: 支付商品验签失败 ，请检查项目中Base64EncodedPublicKey值是否正确");
            log("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        log("Got a verified purchase: " + purchase);

        //新购买的数据
        mPurchases.add(purchase);
    }

    /**
     * 查询购买
     */
    public void queryPurchases() {
        log("queryPurchases");
        // The query result goes to onQueryPurchasesFinished, which replays it as a successful
        // purchase update.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                iGooglePayVersion.queryPurchases(mBillingClient, new QueryPurchasesRunnableListener() {
                    @Override
                    public void queryPurchasesFinished(BillingResult billingResult, List<Purchase> purchases) {
                        onQueryPurchasesFinished(billingResult, purchases);
                    }

                    @Override
                    public boolean subscriptionsSupported() {
                        // The version implementation can ask this during the query; the answer is
                        // read live from the client each time.
                        return areSubscriptionsSupported();
                    }
                });
            }
        });
    }

    /**
     * 检查是否支持订阅
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            log("areSubscriptionsSupported() got an error response: " + billingResult);
        }
        // Only OK counts as supported; every other response code, including a disconnected client,
        // returns false.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }


    /**
     * 检索必要购买的详细信息
     *
     * @param itemType            商品种类 SkuType
     * @param productIdList       商品id列表
     * @param productInfoListener 查询商品信息回调
     */
    public void queryProductDetailsAsync(final String itemType, final List<String> productIdList, final ProductInfoListener productInfoListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                iGooglePayVersion.queryProductDetails(mBillingClient, itemType, productIdList, productInfoListener);
            }
        });
    }

    /**
     * 从 Google Play 连接到新的启动订单
     *
     * @param activity 活动
     * @param orderId  订单id
     */
    public void initiatePurchaseFlow(final Activity activity, final String orderId, final Object skuDetails, DBTGooglePayCallback buyCallback) {
        // A null detail object returns without calling buyCallback, so the caller gets no failure
        // for this order.
        if (null == skuDetails) {
            log("initiatePurchaseFlow()根据产品详情想谷歌发起购买失败，参数skuDetails为空");
            return;
        }
        // The callback and order id are kept so doOnPurchasesUpdated can report failures for this
        // order. A later launch replaces both.
        mBuyCallback = buyCallback;
        launchOrderId = orderId;

        // 查询pay_data表
        List<PayData> payDataList = PaySqliteHelper.OVH(activity).ZHSwU(orderId);
        // 订单调用签名
        String accountId = payDataList.size() > 0 ? payDataList.get(0).orderSign : "";
        // accountId is the orderSign of the first stored row for this order, or an empty string
        // when no row exists.
        log("initiatePurchaseFlow---accountId:" + accountId);
        // 每个启动流程都是异步的。
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The detail object is passed untyped; the selected version implementation
                // interprets it.
                iGooglePayVersion.purchaseFlow(mBillingClient, activity, orderId, skuDetails, accountId);
            }
        });
    }

    /**
     * 确认非消耗商品的购买
     *
     * @param purchaseToken 要确认的购买 Token
     */
    public void acknowledgePurchase(final String purchaseToken) {
        log("开始通知此非消耗商品 acknowledgePurchase---purchaseToken:" + purchaseToken);
        // If the token is already in the set, the request is skipped and no result callback
        // follows.
        if (null == mTokensToBeConsumed) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            log("Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // 生成确认监听回调
        final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
                // Acknowledge results are reported through onConsumeFinished, the same callback
                // that consume uses, so the listener can tell them apart only by the token.
                DBTGooglePayHelper.this.log("onAcknowledgePurchaseResponse---billingResult.getResponseCode():" + billingResult.getResponseCode());
                // The result is switched to the main thread in the same way as purchase updates.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult);
                        }
                    });
                }
            }
        };

        //开始连接谷歌请求
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                //生成参数对像
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                AcknowledgePurchaseParams acknowledgeParams = builder.build();
                // The outcome arrives asynchronously in acknowledgePurchaseResponseListener.
                mBillingClient.acknowledgePurchase(acknowledgeParams, acknowledgePurchaseResponseListener);
            }
        });
    }

    /**
     * 高效使用一次性商品
     * 此方法仅用于一次性商品，因为它
     * 这些产品重新启用消耗功能
     * 然后可以再次购买。
     *
     * @param purchaseToken Token 的购买要消费
     */
    public void consumeAsync(final String purchaseToken) {
        log("开始消耗此一次性商品 consumeAsync---purchaseToken:" + purchaseToken);
        if (null == mTokensToBeConsumed) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            log("当前商品已被消耗 Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // 生成消费监听回调
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The token reported here is the one the client passes back, not the one captured
                // from the outer method.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult);
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mBillingUpdatesListener.onConsumeFinished(purchaseToken, billingResult);
                        }
                    });
                }
            }
        };

        //开始连接谷歌请求
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                //生成参数对像
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                ConsumeParams consumeParams = builder.build();
                // 异步消耗，结果在 onConsumeListener 中回调
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * Removing a token lets it be acknowledged or consumed again; without this call, a repeat
     * request for the same token is skipped for the life of this helper.
     */
    public void removeToBeConsumed(String purchaseToken) {
        if (mTokensToBeConsumed != null && mTokensToBeConsumed.contains(purchaseToken)) {
            mTokensToBeConsumed.remove(purchaseToken);
        }
    }

    /**
     * 检查签名是否有效
     *
     * @param signedData signatureBase
     * @param signature  签名
     * @return 返回是否通过验签
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The public key is the one stored by initSDK. An IOException is treated as a failed
            // check, the same as a bad signature.
            return DBTGoogleSecurity.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public void onResume() {
        log("onResume the manager.");
        // mBillingClientResponseCode holds the result of the last setup, not the live connection
        // state. Purchases are re-queried only if that last setup returned OK.
        if (null != mBillingClient && getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        }
    }

    public void destroy() {
        log("Destroying the manager.");
        // The client is ended and nulled only when isReady() returns true. Otherwise it is kept.
        if (null != mBillingClient && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * 已连接则直接执行请求，正在连接则缓存请求，否则发起连接后执行
     *
     * @param runnable 要执行的请求
     */
    private void executeServiceRequest(Runnable runnable) {
        // Three states: when connected, the request runs now on the calling thread; when
        // connecting, it is queued; otherwise a new connection is started with this request as its
        // success action. For example, two requests made right after initSDK are both queued
        // behind the first connection.
        if (mIsServiceConnected) {
            //直接请求
            runnable.run();
        } else if (mIsServiceConnecting) {
            log("executeServiceRequest is service connecting");
            //等待连接成功
            connectRunnableCache.add(runnable);
        } else {
            //重新初始化中
            startServiceConnection(runnable);
        }
    }

    /**
     * 处理查询其余购买结果
     *
     * @param billingResult 回调结果
     * @param purchases     所有购买
     */
    private void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> purchases) {
        LogUtil.d(TAG, "已拥有商品查询结束 queryPurchases ");
        // Only an OK result is replayed. A fresh OK BillingResult is built, so
        // doOnPurchasesUpdated handles owned purchases exactly like a new purchase update.
        if (null != mBillingClient && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("Query inventory was successful.");
            mPurchases.clear();
            BillingResult.Builder builder = BillingResult.newBuilder();
            builder.setResponseCode(BillingClient.BillingResponseCode.OK);
            onPurchasesUpdated(builder.build(), purchases);
        } else {
            log("Billing client was null or result code (" + billingResult.getResponseCode() + ") was bad - quitting");
        }
    }

    /**
     * 开始连接服务
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // The flag is set before startConnection, so requests arriving during setup are queued
        // instead of starting a second connection.
        mIsServiceConnecting = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log("Setup finished. Response code: " + billingResult.getResponseCode());
                // 谷歌的创建 GooglePayVersion 版本实例
                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                    // The version is created before the flags change and before any runnable runs,
                    // because those runnables call iGooglePayVersion.
                    createGooglePayVersion();
                    mIsServiceConnected = true;
                    mIsServiceConnecting = false;

                    //执行初始化后的操作
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    //处理连接成功后的缓存结果
                    if (!connectRunnableCache.isEmpty()) {
                        log(" run cache runnable  ");
                        for (Runnable runnable : connectRunnableCache) {
                            runnable.run();
                        }
                        connectRunnableCache.clear();
                    }
                } else {
                    mIsServiceConnected = false;
                    mIsServiceConnecting = false;
                    if (mBillingUpdatesListener != null) {
                        mBillingUpdatesListener.onInitFail();
                    }
                }
                // The code is recorded after the success runnables and onInitFail have run. During
                // them, getBillingClientResponseCode still returns the previous value, which is -1
                // on the first connection.
                mBillingClientResponseCode = billingResult.getResponseCode();

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing both flags makes the next executeServiceRequest start a new connection.
                mIsServiceConnected = false;
                mIsServiceConnecting = false;
            }
        });
    }

    private void doOnPurchasesUpdated(final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        log("doOnPurchasesUpdated---billingResult:" + billingResult.getResponseCode());
        // Any earlier list is discarded before the new result is read, whatever its code.
        mPurchases.clear();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // If the result is OK but the list is null, the current order is reported as failed
            // with the default error code and PAY_FAILED_TIPS. launchOrderId stays empty until a
            // purchase flow is launched; while it is empty, nothing is reported.
            if (purchases == null) {
                // 偶尔 onPurchasesUpdated 回报购买为空
                if (!launchOrderId.equals("")) {
                    notifyBuyError(launchOrderId, PayManager.PAY_FAILED_TIPS,
                            PayManager.PAY_FAILED_TIPS, mBuyCallback);
                }
                return;
            }
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // The listener receives only purchases that passed the signature check, which may be
            // an empty list.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {//取消购买
            LogUtil.e(TAG, "支付失败:用户取消支付 onPurchasesUpdated() - user cancelled ");
            if (!launchOrderId.equals("")) {
                // A cancelled purchase is reported with code 30003 and USER_CANCELED_TIPS as both
                // message and cause.
                notifyBuyError(launchOrderId, 30003,
                        PayManager.USER_CANCELED_TIPS,
                        PayManager.USER_CANCELED_TIPS, mBuyCallback);
            }
        } else {
            LogUtil.e(TAG, "支付失败:具体原因参照 google error code " + billingResult.getResponseCode());
            if (!launchOrderId.equals("")) {
                // Any other response code is reported with the default code, and the cause is
                // "unknown resultCode:" followed by the numeric code.
                notifyBuyError(launchOrderId, PayManager.PAY_FAILED_TIPS,
                        "unknown resultCode:" + billingResult.getResponseCode(),
                        mBuyCallback);
            }
        }
    }

    /**
     * 记录日志
     *
     * @param s 日志内容
     */
    private void log(String s) {
        LogUtil.d(TAG, s);
    }

    /**
     * 将错误发送给上层
     *
     * @param orderId      订单号
     * @param errorMessage 错误信息(可以直接呈现给用户)
     * @param errorCause   错误原因
     * @param mBuyCallback 购买结果回调
     */
    public static void notifyBuyError(String orderId, String errorMessage, String errorCause, final DBTGooglePayCallback mBuyCallback) {
        // This overload fills in error code 30001.
        notifyBuyError(orderId, 30001, errorMessage, errorCause, mBuyCallback);
    }

    /**
     * 将错误发送给上层
     *
     * @param orderId      订单号
     * @param errorCode    错误代码
     * @param errorMessage 错误信息(可以直接呈现给用户)
     * @param errorCause   错误原因
     * @param mBuyCallback 购买结果回调
     */
    public static void notifyBuyError(final String orderId, final int errorCode, final String errorMessage,
                                      final String errorCause, final DBTGooglePayCallback mBuyCallback) {
        // A null callback means the error is dropped. The callback is called on the main thread,
        // directly or through a posted runnable.
        if (mBuyCallback != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                //主线程抛出
                mBuyCallback.onFail(orderId, errorCode, errorMessage, errorCause);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mBuyCallback.onFail(orderId, errorCode, errorMessage, errorCause);
                    }
                });

            }
        }
    }


    //记录当前启动的订单id
    private String launchOrderId = "";

    /**
     * 加载商品的信息，包括标题、描述和价格。
     *
     * @param itemType              当前商品类型
     * @param productIdList         需要加载的商品ID
     * @param loadProductInfoListener 加载商品回调
     */
    public void loadProductInfo(final String itemType, final List<String> productIdList, final ILoadProductInfoListener loadProductInfoListener) {
        //加载商品
        queryProductDetailsAsync(itemType, productIdList, new ProductInfoListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetails) {
                // On a non-OK result, or a null or empty list, the method returns without calling
                // loadProductInfoListener, so the caller receives nothing.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetails == null || productDetails.isEmpty()) {
                    return;
                }
                LogUtil.d(TAG, "加载查询商品详情成功 ： queryProductDetails onProductDetailsResponse ");
                //查询商品回调结果集
                List<DBTProductInfo> productInfoList = new ArrayList<>();
                for (ProductDetails productDetail : productDetails) {
                    if (productDetail == null) {
                        continue;
                    }
                    String priceNum = "";
                    String priceCountryCode = "";
                    //获取商品价格和货币代码
                    if ("inapp".equals(productDetail.getProductType()) &&
                            productDetail.getOneTimePurchaseOfferDetails() != null) {
                        // A one-time product takes its formatted price and currency code from the
                        // one-time offer.
                        priceNum = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        priceCountryCode = productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();

                    } else if ("subs".equals(productDetail.getProductType()) &&
                            productDetail.getSubscriptionOfferDetails() != null) {
                        //订阅类型的商品
                        List<ProductDetails.PricingPhase> pricingPhaseList = productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();

                        // For a subscription, only the first offer's phases are read, and the
                        // phase with the largest micros amount wins; because of <=, a later phase
                        // wins a tie. For example, with phases of 0 and 4990000 micros, the first
                        // phase sets priceNum (0 <= 0), then the second replaces it.
                        long maxPriceAmountNum = 0;
                        for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                            //取金额最大阶段
                            if (maxPriceAmountNum <= pricingPhase.getPriceAmountMicros()) {
                                priceNum = pricingPhase.getFormattedPrice();
                                //金额保存
                                maxPriceAmountNum = pricingPhase.getPriceAmountMicros();
                            }
                        }
                        // 取最大金额后如果priceNum为空字符串，取第一个阶段的数据
                        if (TextUtils.isEmpty(priceNum)) {
                            // This covers a winning phase whose formatted price is empty; the
                            // first phase's formatted price is used instead. Products of any other
                            // type keep both values empty.
                            priceNum = pricingPhaseList.get(0).getFormattedPrice();
                        }
                        // 货币代码取第一个阶段的数据
                        priceCountryCode = pricingPhaseList.get(0).getPriceCurrencyCode();
                    }

                    log("onProductDetailsResponse---priceNum :" + priceNum + ", priceCountryCode : " + priceCountryCode);
                    //从价格中提取数字部分（比如从 $0.99 中解析出 0.99）
                    Matcher matcher2 = Pattern.compile("(\\d.*\\d)").matcher(priceNum);
                    if (matcher2.find()) {
                        priceNum = matcher2.group(1);
                    }
                    DBTProductInfo productInfo = new DBTProductInfo();
                    productInfo.setSku(productDetail.getProductId());
                    productInfo.setTitle(productDetail.getTitle());
                    productInfo.setDescription(productDetail.getDescription());

                    productInfo.setPrice(priceNum);
                    productInfo.setPriceCountryCode(priceCountryCode);

                    // The API code is simply the currency code; the type comes from the asset map.
                    productInfo.setPriceCountryApiCode(priceCountryCode);
                    productInfo.setPriceCountryApiType(queryCountryApiTypeByCode(priceCountryCode));
                    productInfoList.add(productInfo);
                }
                if (loadProductInfoListener != null) {
                    // 查询商品回调结果集
                    loadProductInfoListener.onProductDetailsResponse(productInfoList);
                }
            }

            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                // This is the same conversion for the older detail type, using its formatted price
                // and currency code directly.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    return;
                }
                LogUtil.d(TAG, "加载查询商品详情成功 ： queryProductDetails onSkuDetailsResponse ");
                //查询商品回调结果集
                List<DBTProductInfo> productInfoList = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails == null) {
                        continue;
                    }
                    //从价格中提取数字部分（比如从 $0.99 中解析出 0.99）
                    String priceNum = skuDetails.getPrice();
                    Matcher matcher2 = Pattern.compile("(\\d.*\\d)").matcher(skuDetails.getPrice());
                    if (matcher2.find()) {
                        priceNum = matcher2.group(1);
                    }
                    DBTProductInfo productInfo = new DBTProductInfo();
                    productInfo.setSku(skuDetails.getSku());
                    productInfo.setTitle(skuDetails.getTitle());
                    productInfo.setDescription(skuDetails.getDescription());

                    productInfo.setPrice(priceNum);
                    productInfo.setPriceCountryCode(skuDetails.getPriceCurrencyCode());

                    productInfo.setPriceCountryApiCode(skuDetails.getPriceCurrencyCode());
                    productInfo.setPriceCountryApiType(queryCountryApiTypeByCode(skuDetails.getPriceCurrencyCode()));
                    productInfoList.add(productInfo);
                }
                if (loadProductInfoListener != null) {
                    // 查询商品回调结果集
                    loadProductInfoListener.onProductDetailsResponse(productInfoList);
                }
            }
        });
    }

    /**
     * 通过货币国际的三字代码查询货币类型
     *
     * @param priceCountryApiCode 货币三字代码
     * @return 货币类型代码,查询不到则返回空字符串
     */
    private String queryCountryApiTypeByCode(String priceCountryApiCode) {
        LogUtil.d(TAG, "queryCountryApiTypeByCode priceCountryApiCode = " + priceCountryApiCode);
        // If the read fails, the builder stays partial or empty. If parsing then yields null,
        // countryApiMap stays null and the load is attempted again on the next call.
        if (countryApiMap == null) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Lines are joined without separators, which does not affect how the JSON is
                // parsed.
                InputStream is = context.getResources().getAssets().open("google-currency.json");
                InputStreamReader inputStreamReader = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(inputStreamReader);
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
                inputStreamReader.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, "queryCountryApiTypeByCode read google-currency.json exception");
            }
            String json = stringBuilder.toString();
            countryApiMap = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
        }
        // 配置读取失败时映射为空
        if (countryApiMap == null) {
            return "";
        }
        // A code missing from the map yields an empty string, just like a failed load.
        return countryApiMap.containsKey(priceCountryApiCode) ?
                countryApiMap.get(priceCountryApiCode) : "";
    }
}
