/*
 * Holds SKU details and purchases in two maps keyed by SKU. Package-private add methods fill the
 * maps and public getters read them. Adding a second entry with the same SKU replaces the first.
 */
package com.bravetro.android.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    Map<String, SkuDetails> skuDetailsMap;
    Map<String, Purchase> purchaseMap;

    Inventory() {
        skuDetailsMap = new HashMap<>();
        purchaseMap = new HashMap<>();
    }

    /** Returns SKU details for the given SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Collects the SKUs of purchases whose item type equals itemType, in HashMap iteration order
     * rather than insertion order.
     */
    List<String> getSkusOfType(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                skus.add(p.getSku());
            }
        }
        return skus;
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }


    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
