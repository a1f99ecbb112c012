/*
 * Shows a customer's khata passbook with one store by fetching it over the network for the given
 * retailer id, then drawing a balance card followed by one card per ledger entry. The screen
 * composable holds the response, loading flag, error text and a reload counter as remembered
 * state. A LaunchedEffect keyed on the retailer id and that counter runs the fetch, and the Retry
 * button bumps the counter to run it again. The top bar can dial the store's phone and share a
 * text summary of a loaded passbook. PassbookEntryRow turns each entry's type and status into a
 * label, a sign and colours.
 */
package com.prileno.customer.ui.khata

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.CustomerKhataEntryDto
import com.prileno.customer.data.model.CustomerStorePassbookResponse
import com.prileno.customer.utils.CurrencyHelper
import kotlinx.coroutines.CancellationException

/**
 * storeNameHint is the title until a response supplies store_name, and it stays the title after
 * any failed load; onBack is only wired to the top bar's back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerStorePassbookScreen(
    retailerId: Int,
    storeNameHint: String,
    onBack: () -> Unit,
) {
    // A new load does not clear this, so data from the previous load remains while the spinner
    // covers it; both failure paths reset it to null.
    var passbook by remember { mutableStateOf<CustomerStorePassbookResponse?>(null) }
    // Starts true so the first frame shows the spinner before the effect has run, rather than an
    // empty list.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Its value has no meaning of its own; it is an effect key, so each increment (0 to 1, 1 to 2,
    // and so on) cancels any running fetch and starts a new one.
    var reloadToken by remember { mutableStateOf(0) }
    val cream = Color(0xFFF7F4EF)
    val ink = Color(0xFF1A2332)
    val muted = Color(0xFF6B7280)
    val forest = Color(0xFF1B6B4A)
    val context = LocalContext.current

    // A change of retailerId or reloadToken cancels the running block and restarts it, which is
    // why cancellation is rethrown below.
    LaunchedEffect(retailerId, reloadToken) {
        // Both flags are reset first so the `when` below shows the spinner instead of the old
        // error during a retry.
        loading = true
        error = null
        try {
            val res = NetworkModule.apiService.getStorePassbook(retailerId)
            // Success needs both a 2xx status and a non-null body; a 2xx response with no body is
            // treated the same as an HTTP error.
            if (res.isSuccessful && res.body() != null) {
                passbook = res.body()
            } else {
                passbook = null
                error = "Could not load passbook"
            }
        } catch (e: CancellationException) {
            // Retry, another store or leaving the screen cancelled this load; it is no failure.
            throw e
        } catch (_: Exception) {
            passbook = null
            error = "Network error loading passbook"
            // The toast appears only when an exception is thrown, not when the server returns an
            // unsuccessful response.
            Toast.makeText(context, "Passbook load failed", Toast.LENGTH_SHORT).show()
        } finally {
            // The finally block runs on success, on failure and on cancellation alike, so loading
            // is cleared on every exit.
            loading = false
        }
    }

    val title = passbook?.store_name ?: storeNameHint
    // The phone number doubles as the dial target; the call button is shown only when it is
    // non-blank.
    val subtitle = passbook?.store_phone

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The store name is limited to one line and ends in an ellipsis so the
                        // subtitle line under it keeps its place.
                        Text(
                            title,
                            fontWeight = FontWeight.Bold,
                            color = ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text("Khata passbook", fontSize = 12.sp, color = muted)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ink)
                    }
                },
                actions = {
                    if (!subtitle.isNullOrBlank()) {
                        // ACTION_DIAL opens the dialer with the number already filled in, for
                        // example "tel:" followed by the store phone, and leaves placing the call
                        // to the user.
                        IconButton(
                            onClick = {
                                val intent = Intent(Intent.ACTION_DIAL).apply {
                                    data = Uri.parse("tel:$subtitle")
                                }
                                context.startActivity(intent)
                            }
                        ) {
                            Icon(Icons.Default.Phone, contentDescription = "Call Store", tint = forest)
                        }
                    }
                    // Shares only a loaded passbook, whose name and balance the text needs.
                    IconButton(
                        enabled = passbook != null,
                        onClick = {
                            val summary = "Khata Passbook for ${passbook?.store_name}\nBalance Due: ${CurrencyHelper.format(passbook?.net_balance ?: 0.0, passbook?.currency_symbol)}"
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                // The plain-text type lets any app that accepts text receive the
                                // summary; createChooser makes the system show the app picker
                                // every time.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, summary)
                            }
                            context.startActivity(Intent.createChooser(intent, "Share Passbook"))
                        }
                    ) {
                        Icon(Icons.Default.Share, contentDescription = "Share Passbook", tint = forest)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = cream),
            )
        },
        containerColor = cream,
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(
                    Brush.verticalGradient(
                        listOf(cream, Color(0xFFE8F0EA)),
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The order of the branches matters: loading is checked first, so a retry hides the
            // old error, and the error is checked before the list. The else branch is reached only
            // after a load that set passbook.
            when {
                loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = forest,
                    )
                }

                error != null -> {
                    Column(
                        Modifier
                            .align(Alignment.Center)
                            .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Smart casts do not apply to a delegated local like error, so `!!` is
                        // used; the branch condition has already checked that error is not null.
                        Text(error!!, color = Color(0xFFDC2626), fontSize = 14.sp)
                        Spacer(modifier = Modifier.height(12.dp))
                        // Incrementing the token is the whole retry mechanism, because the
                        // LaunchedEffect above restarts when its key changes.
                        Button(
                            onClick = { reloadToken++ },
                            colors = ButtonDefaults.buttonColors(containerColor = forest),
                        ) { Text("Retry") }
                    }
                }

                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The balance card is always the first item, and it shows even when there
                        // are no entries.
                        item {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                            ) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(16.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("Balance due", color = muted, fontSize = 13.sp)
                                    // A missing net_balance is shown as 0.0, formatted with the
                                    // store's currency symbol, which may itself be null.
                                    Text(
                                        CurrencyHelper.format(passbook?.net_balance ?: 0.0, passbook?.currency_symbol),
                                        color = ink,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Black,
                                    )
                                }
                            }
                        }
                        // orEmpty turns a null entries list into an empty one, so items() draws
                        // nothing rather than failing.
                        val list = passbook?.entries.orEmpty()
                        items(list) { entry ->
                            PassbookEntryRow(entry, passbook?.currency_symbol)
                        }
                        // The empty-state message covers both a null and an empty entries list,
                        // and appears below the balance card.
                        if (passbook?.entries.isNullOrEmpty()) {
                            item {
                                Text(
                                    "No transactions with this store yet.",
                                    color = muted,
                                    modifier = Modifier.padding(top = 24.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one ledger entry as a card: a type label, an optional note, the raw timestamp and a status
 * badge on the left, and the signed amount on the right.
 */
@Composable
private fun PassbookEntryRow(entry: CustomerKhataEntryDto, currencySymbol: String? = null) {
    // Only the exact string "credit" counts as credit; any other txn_type, including null, is
    // drawn as a debit.
    val isCredit = entry.txn_type == "credit"
    // An entry with no status is shown as confirmed.
    val st = entry.status ?: "confirmed"
    // Both "confirmed" and "auto_confirmed" get the same green badge; any unknown status, for
    // example "disputed", is shown as raw text in grey.
    val (statusBadge, statusBadgeColor) = when (st) {
        "confirmed" -> "\u2713 Confirmed" to Color(0xFF15803D)
        "rejected" -> "\u2715 Rejected" to Color(0xFFDC2626)
        "pending_approval" -> "\u23F3 Pending" to Color(0xFFB45309)
        "auto_confirmed" -> "\u2713 Confirmed" to Color(0xFF15803D)
        else -> st to Color(0xFF6B7280)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFFE7E5E4), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the left column take the spare width, which keeps the amount pinned
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    if (isCredit) "Payment / Credit" else "Credit sale / Debit",
                    color = Color(0xFF1A2332),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                val note = entry.note
                // The note is shown only when it is non-blank and is capped at two lines; a null
                // or blank note takes no space.
                if (!note.isNullOrBlank()) {
                    Text(note, color = Color(0xFF6B7280), fontSize = 12.sp, maxLines = 2)
                }
                // The timestamp is shown exactly as received, and is empty text when it is null.
                Text(
                    entry.created_at ?: "",
                    color = Color(0xFF9CA3AF),
                    fontSize = 10.sp,
                )
                Text(
                    statusBadge,
                    color = statusBadgeColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Credits get a minus sign (U+2212) in green and all other entries get a plus in red.
            // For example, a credit of 250.0 shows the minus sign followed by
            // CurrencyHelper.format(250.0, currencySymbol).
            Text(
                (if (isCredit) "\u2212" else "+") + CurrencyHelper.format(entry.amount, currencySymbol),
                color = if (isCredit) Color(0xFF15803D) else Color(0xFFB91C1C),
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
