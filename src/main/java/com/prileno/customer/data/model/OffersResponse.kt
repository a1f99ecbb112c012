package com.prileno.customer.data.model

/** Wrapper around a list of store offers. */
data class OffersResponse(val offers: List<StoreOfferDto>)
