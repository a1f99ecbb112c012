package com.prileno.customer.data.model

// ── Order Detail ──────────────────────────────────────────────────────────────

data class OrderDetailResponse(
    val order: OrderFullDto,
    val items: List<OrderItemDetailDto>
)
