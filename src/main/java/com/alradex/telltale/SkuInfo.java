package com.alradex.telltale;

/**
 * Each SKU's available/owned state, handed to the engine.
 */
class SkuInfo {
    static native void setProductState(String sku, boolean available, boolean owned);

    static native void setProductPurchased(String sku, boolean purchased);
}
