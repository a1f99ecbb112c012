/*
 * A home-screen category filter: a display name paired with an icon string.
 */
package com.prileno.customer.ui.home

data class HomeCategoryFilter(val name: String, val icon: String)
