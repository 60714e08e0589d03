/*
 * Maps product types to fixed integer codes and back; the codes skip 3.
 */
package com.velrolio.sdk;

import java.util.HashMap;
import java.util.Map;

public enum ProductType
{
    UNDEFINED(0), TRIAL(1), BASIC(2), SINGLE(4), MULTIPLE(5), OFFICE(6);

    private final int value;
    /**
     * Filled once at class load from values(), so each constant can be found by its code.
     */
    private static final Map<Integer, ProductType> intToTypeMap = new HashMap<Integer, ProductType>();
    ProductType(int value) {
        this.value = value;
    }

    static {
        for (ProductType type : ProductType.values()) {
            intToTypeMap.put(type.value, type);
        }
    }

    public int toInt()
    {
        return value;
    }

    /**
     * Unknown codes and null fall back to UNDEFINED; for example, fromInt(3) returns UNDEFINED and
     * fromInt(4) returns SINGLE.
     */
    public static ProductType fromInt(Integer i) {
        ProductType type = intToTypeMap.get(i);
        if (type == null) {
            return ProductType.UNDEFINED;
        }
        return type;
    }
}
