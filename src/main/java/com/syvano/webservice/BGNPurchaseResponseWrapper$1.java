/*
 * Gson type token whose captured type argument is Object.
 */
package com.syvano.webservice;

import com.google.gson.reflect.TypeToken;

class BGNPurchaseResponseWrapper$1 extends TypeToken<Object> {
    BGNPurchaseResponseWrapper$1() {
    }
}
