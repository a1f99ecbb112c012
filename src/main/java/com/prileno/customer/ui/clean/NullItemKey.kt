package com.prileno.customer.ui.clean

/** Default item key: no key for any item. */
private class NullItemKey : (Any?) -> Nothing? {
    /**
     * Every item gets a null key, so no item has its own identity.
     */
    override fun invoke(it: Any?): Nothing? = null
}
