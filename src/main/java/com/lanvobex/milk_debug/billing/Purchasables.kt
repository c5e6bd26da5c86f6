/*
 * Lets callers set the extra product ids whose details are queried.
 */
package com.lanvobex.milk_debug.billing

interface Purchasables {
    var productIds: List<String>
}
