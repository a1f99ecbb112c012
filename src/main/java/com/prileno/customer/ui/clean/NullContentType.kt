package com.prileno.customer.ui.clean

/** Default content type: none for any item. */
private class NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, so all items share one type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
