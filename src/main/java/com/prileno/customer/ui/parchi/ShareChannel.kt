/*
 * Closed set of four share channels, in declared order.
 */
package com.prileno.customer.ui.parchi

enum class ShareChannel { WhatsApp, Telegram, Sms, More }
