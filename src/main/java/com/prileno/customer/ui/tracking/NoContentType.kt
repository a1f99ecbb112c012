package com.prileno.customer.ui.tracking

// Default content type for lazy list items: none
private object NoContentType : Function1<Any?, Nothing?> {
    /**
     * A null type for every item means all items share one type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
