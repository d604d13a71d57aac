/*
 * Loads product definitions once, by reflection, from the first nested class declared in
 * com.weltaria.ad.PayConstant, and caches them by SKU. It then answers description, name, price
 * and type lookups from one of two sources. When the app type is SDK, it uses the object returned
 * by Zi.mv().OVH(productId). Otherwise it reads the local cache. The cache is filled only inside
 * the private constructor, so getInstance() must be called before the getters can see any local
 * data.
 */
package com.weltaria.ad.googlepay.utils;

import com.weltaria.ad.googlepay.bean.Product;
import com.weltaria.common.AppType;
import com.weltaria.common.UserAppHelper;
import com.weltaria.common.utils.LogUtil;
import com.weltaria.common.utils.Shw;
import com.weltaria.pay.Zi;

import java.util.HashMap;
import java.util.Map;

public class ProductLocalInfoUtil {

    private static String PAY_CONSTANT_CLASS = "com.weltaria.ad.PayConstant" ;
    private static String PAY_ITEM_FIELD_SKU = "sku" ;
    private static String PAY_ITEM_FIELD_TYPE = "type" ;
    private static String PAY_ITEM_FIELD_PAY_ID = "payId" ;
    private static String PAY_ITEM_FIELD_TITLE = "title" ;
    private static String PAY_ITEM_FIELD_DES = "des" ;
    private static String PAY_ITEM_FIELD_PRICE = "price" ;

    //类变量
    private static volatile ProductLocalInfoUtil mInstance = null ;
    private static Class<?> payConstantClass ;
    private static String TAG = "PayManager-ProductLocalInfoUtil";

    /**
     * Static and keyed by SKU. A later enum constant with the same SKU replaces an earlier one. A
     * failure part way through loading leaves only the constants read before it.
     */
    private static Map<String,Product> cacheData = new HashMap<>();//保存商品相关信息

    private ProductLocalInfoUtil()
    {
        try
        {
            // If PayConstant has no nested class, innerClasses[0] throws. If that class is not an
            // enum, getEnumConstants() returns null and the loop throws. Both cases end in the
            // catch below with an empty cache.
            Class<?>[] innerClasses = Class.forName(PAY_CONSTANT_CLASS).getDeclaredClasses();
            Class<?> enumClass = innerClasses[0];

            Object[] items = enumClass.getEnumConstants();
            for (Object item : items ) {
                Product product = new Product();
                // getField only finds public fields. A field whose value is not of the cast type
                // throws ClassCastException, which stops loading at that constant.
                product.setSku((String)enumClass.getField(PAY_ITEM_FIELD_SKU).get(item));
                product.setType((Integer)enumClass.getField(PAY_ITEM_FIELD_TYPE).get(item));
                product.setPayId((String)enumClass.getField(PAY_ITEM_FIELD_PAY_ID).get(item));
                product.setTitle((String)enumClass.getField(PAY_ITEM_FIELD_TITLE).get(item));
                product.setDes((String)enumClass.getField(PAY_ITEM_FIELD_DES).get(item));
                product.setPrice((String)enumClass.getField(PAY_ITEM_FIELD_PRICE).get(item));
                cacheData.put(product.getSku(),product);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log("getProductList exception");
        }
    }

    /**
     * Double-checked locking on the volatile mInstance means the constructor and its reflective
     * load run at most once per process.
     */
    public static ProductLocalInfoUtil getInstance()
    {
        if (mInstance == null)
        {
            synchronized (ProductLocalInfoUtil.class)
            {
                if (mInstance == null)
                {
                    mInstance = new ProductLocalInfoUtil();
                }
            }
        }
        return mInstance;
    }

    private static void log(String message)
    {
        LogUtil.d(TAG, message);
    }

    // 获取描述信息
    public String getProductDesc(String productId) {
        String desc = "";
        if (AppType.SDK.equals(UserAppHelper.getAppType())) {
            desc = Zi.mv().OVH(productId).getProductDesc();
        } else {
            // An unknown SKU, or a non-SDK app whose load failed, returns the empty string set
            // above.
            if (cacheData.containsKey(productId) && cacheData.get(productId) != null) {
                Product product = cacheData.get(productId);
                desc = product.getDes();
            }
        }
        return desc;
    }

    // 获取名称
    public String getProductName(String productId) {
        String productName = "";
        if (AppType.SDK.equals(UserAppHelper.getAppType())) {
            productName = Zi.mv().OVH(productId).getProductName();
        } else {
            if (cacheData.containsKey(productId) && cacheData.get(productId) != null) {
                Product product = cacheData.get(productId);
                productName = product.getTitle();
            }
        }
        return productName;
    }

    //获取价格
    public float getProductPrice(String productId)
    {
        String price = "0.00";
        double price2 = 0.00;

        if (AppType.SDK.equals(UserAppHelper.getAppType()))
        {
            // Concatenating with "" turns whatever getPrice() returns into a string, so both
            // branches convert the price through the same Shw.skps call.
            price =  "" + Zi.mv().OVH(productId).getPrice();
            price2 = Shw.skps(price, 0.0);
        }
        else
        {
            if (cacheData.containsKey(productId) && cacheData.get(productId) != null)
            {
                Product product = cacheData.get(productId);
                price = product.getPrice();
                price2 = Shw.skps(price, 0.0);
            }
            else
            {
                // An unknown SKU still goes through the conversion, using the "0.00" default.
                price2 = Shw.skps(price, 0.0);
            }
        }

        return (float) price2;
    }

    public int getProductType(String productId)
    {
        // default type for products not found locally
        int type = 2;
        if (AppType.SDK.equals(UserAppHelper.getAppType()))
        {
            type = Zi.mv().OVH(productId).getType();
        }
        else
        {
            // Only a non-SDK app with the SKU missing from the cache keeps the default of 2.
            if (cacheData.containsKey(productId) && cacheData.get(productId) != null)
            {
                Product product = cacheData.get(productId);
                type = product.getType();
            }
        }
        return type;
    }

}
