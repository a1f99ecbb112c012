/*
 * Builds an editor for a grocery list, called a parchi here, for one preselected store or for a
 * category, and hands the finished list to a checkout callback. All rows live in one state list,
 * draftItems; each row composable sends an edited copy through onUpdate, and the screen writes it
 * back at that index. On first composition, effects restore a draft saved in the session unless a
 * reorder hand-off holds items, which a later effect moves in and then clears. Other effects save
 * the draft again whenever its signature string changes, fetch stores for the picker, and build a
 * repeat-last-order list and up to twelve usual items from the five newest orders at the store.
 * Unit lists come from getUnitsForCategory and feed both the stepper rules and UnitDropdown.
 * Checkout goes straight through when a store id is given; otherwise a store picker sheet first
 * collects a store or a phone number.
 */
package com.prileno.customer.ui.parchi

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.OrderItemRequest
import com.prileno.customer.data.model.StoreDto
import com.prileno.customer.ui.navigation.ParchiReorderStateHolder
import com.prileno.customer.ui.theme.EmeraldSuccess
import com.prileno.customer.ui.theme.IndigoLight
import com.prileno.customer.ui.theme.IndigoPrimary
import com.prileno.customer.ui.theme.Slate100
import com.prileno.customer.ui.theme.Slate400
import com.prileno.customer.ui.theme.Slate900
import com.prileno.customer.ui.theme.Slate950
import com.prileno.customer.utils.SessionManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Joins the Grocery lists in order: the six primary units kg, g, L, ml, pack and piece, then the
 * nine secondary ones, fifteen units in all. Grocery matches no keyword, so it takes the else
 * branch.
 */
val RetailUnitsList: List<String> = getUnitsForCategory("Grocery").let { config ->
    config.primaryUnits + config.secondaryUnits
}

/**
 * Returns the primary and secondary unit lists for a store. A wholesale caller gets one fixed pair
 * of lists whatever the category; any other caller is matched by category keyword.
 */
fun getUnitsForCategory(category: String, isWholesale: Boolean = false): StoreUnitsConfig {
    if (isWholesale) {
        return StoreUnitsConfig(
            listOf("bori", "peti", "tin", "crate", "kg", "quintal"),
            listOf("pack", "piece", "dozen", "g", "L", "ml", "box", "bundle")
        )
    }
    // Matching ignores case, works by substring, and stops at the first branch that matches.
    // 'Medical & Dairy' hits the pharmacy branch because that branch is tested first. 'All', or
    // any name that matches nothing, falls to the grocery-style else branch.
    val key = category.lowercase(Locale.ROOT)
    return when {
        key.contains("pharmacy") || key.contains("medical") || key.contains("medicine") -> StoreUnitsConfig(
            listOf("strip", "bottle", "box", "piece", "pack"),
            listOf("tube", "drop", "kg", "g", "L", "ml", "peti")
        )
        // Fresh produce leads with weight and count units, while bulk packaging such as crate,
        // bori and quintal sits under More.
        key.contains("vegetable") || key.contains("fruit") || key.contains("sabzi") -> StoreUnitsConfig(
            listOf("kg", "g", "dozen", "piece"),
            listOf("crate", "bori", "peti", "pack", "quintal")
        )
        key.contains("dairy") || key.contains("milk") -> StoreUnitsConfig(
            listOf("L", "ml", "pack", "piece", "kg", "g"),
            listOf("crate", "peti", "box", "tin")
        )
        // Clothing, hardware and electrical stores share one list, counted by piece, pair, meter,
        // pack or set.
        key.contains("garment") || key.contains("clothing") || key.contains("apparel") ||
                key.contains("hardware") || key.contains("electrical") -> StoreUnitsConfig(
            listOf("piece", "pair", "meter", "pack", "set"),
            listOf("box", "roll", "kg", "dozen")
        )
        else -> StoreUnitsConfig(
            listOf("kg", "g", "L", "ml", "pack", "piece"),
            listOf("bori", "peti", "tin", "crate", "dozen", "strip", "quintal", "meter", "pair")
        )
    }
}

/**
 * Builds a unit list that keeps the preferred category's primary units and offers every other
 * known unit as secondary. The pool is a LinkedHashSet, so each unit appears once, in the order
 * first met: Grocery's units first, then each listed category, then the wholesale lists.
 */
fun getAllUnitsConfig(preferredCategory: String = "Grocery"): StoreUnitsConfig {
    val preferred = getUnitsForCategory(preferredCategory)
    val pool = LinkedHashSet<String>()
    // These names reach each branch of getUnitsForCategory. 'Vegetables' and 'Fruits' land in the
    // produce branch, and 'Hardware', 'Garments' and 'Electrical' all land in the same clothing
    // and hardware branch, which adds nothing new after its first visit.
    listOf("Grocery", "Pharmacy", "Vegetables", "Fruits", "Dairy", "Hardware", "Garments", "Electrical").forEach { cat ->
        val config = getUnitsForCategory(cat)
        pool.addAll(config.primaryUnits)
        pool.addAll(config.secondaryUnits)
    }
    val wholesale = getUnitsForCategory("Grocery", isWholesale = true)
    pool.addAll(wholesale.primaryUnits)
    pool.addAll(wholesale.secondaryUnits)
    // For 'Dairy' the primary list is L, ml, pack, piece, kg, g. The Grocery primaries are all
    // dropped, so the secondary list starts with bori, peti, tin, crate, dozen, strip, quintal,
    // meter, pair, in pool order, comparing without case.
    val primary = preferred.primaryUnits
    // Every known unit that is not already a primary unit of the preferred category
    val secondary = pool.filter { unit -> primary.none { it.equals(unit, ignoreCase = true) } }
    return StoreUnitsConfig(primary, secondary)
}

/**
 * A retailerId above zero marks a preselected store: the header shows its name, the repeat and
 * usual-item shortcuts load for it, and the bottom button checks out directly. At zero or below,
 * the category is shown instead and the button opens the store picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParchiMakerScreen(
    retailerId: Int,
    storeName: String,
    category: String,
    onProceedToCheckout: (Int?, String?, String, String, List<OrderItemRequest>, String?, String?) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Kept across recompositions, so one instance serves the role lookup, draft restore and draft
    // save.
    val sessionManager = remember { SessionManager(context) }
    // The role is read once for the life of this composition; a role change while the screen is
    // shown is not picked up.
    val userRole = remember { sessionManager.getUserRole() }
    // Both the retailer and the wholesaler role switch the screen to the wholesale unit lists,
    // whole-number steps with a minimum of 1, and the 'Wholesale' labels.
    val isWholesaleUser = userRole == "retailer" || userRole == "wholesaler"
    var currentCategory by remember { mutableStateOf(category) }
    // Recomputed only when the category or the wholesale flag changes, so the lists are not
    // rebuilt on every keystroke.
    val unitsConfig = remember(currentCategory, isWholesaleUser) { getUnitsForCategory(currentCategory, isWholesaleUser) }
    // The first primary unit seeds new rows and fills blank units. It is 'kg' for grocery or
    // produce, 'strip' for pharmacy, 'L' for dairy, 'piece' for clothing or hardware and 'bori'
    // for wholesale. Every branch has a non-empty primary list, so the 'kg' fallback applies only
    // to an empty config.
    val defaultItemUnit = unitsConfig.primaryUnits.firstOrNull() ?: "kg"

    // The single source of truth for the rows. As a snapshot list, each add, remove or index
    // assignment recomposes the rows, the button count and the draft signature.
    val draftItems = remember { mutableStateListOf<ParchiDraftItem>() }
    // Filled by the order-history effect with chips for the items ordered most often at this
    // store.
    var usualItems by remember { mutableStateOf<List<QuickGroceryItem>>(emptyList()) }
    // Rows from the newest order at this store, used whole by the repeat shortcut.
    var lastParchiItems by remember { mutableStateOf<List<ParchiDraftItem>>(emptyList()) }
    // Set by the bottom button when no store is preselected, and cleared by each picker callback.
    var showStorePicker by remember { mutableStateOf(false) }
    // Filled by the store effect and passed to the picker sheet.
    var availableStores by remember { mutableStateOf<List<StoreDto>>(emptyList()) }

    // Rows with blank names or no quantity are left out, as in the button's count. Names and
    // brands are trimmed, a blank brand or price hint is sent as null, and strict brand is sent
    // as 1 or 0.
    fun draftAsOrderItems(): List<OrderItemRequest> =
        draftItems.filter { it.itemName.isNotBlank() && it.quantity > 0 }.map { item ->
            OrderItemRequest(
                item_name    = item.itemName.trim(),
                quantity_requested = item.quantity,
                unit         = item.unit,
                brand        = if (item.brand.isBlank()) null else item.brand.trim(),
                price_hint   = if (item.priceHint.isNotBlank()) item.priceHint.trim() else null,
                is_strict_brand = if (item.isStrictBrand) 1 else 0,
                unit_price   = item.unitPrice
            )
        }

    // Restore the saved draft unless a reorder is about to fill the list
    LaunchedEffect(Unit) {
        // Restore is skipped when rows already exist or a reorder is pending. A pending empty list
        // does not block it; in that case the reorder effect below only clears the holder.
        if (draftItems.isEmpty() && ParchiReorderStateHolder.pendingReorderItems.isNullOrEmpty()) {
            val draftJson = sessionManager.getParchiDraftJson()
            if (draftJson != null) {
                // Any parse error abandons the whole restore and leaves the list untouched.
                runCatching {
                    val array = JSONArray(draftJson)
                    val restored = buildList {
                        for (i in 0 until array.length()) {
                            // Entries that are not objects, and rows with a blank name, are
                            // skipped instead of failing the restore.
                            val obj = array.optJSONObject(i) ?: continue
                            val name = obj.optString("itemName").trim()
                            if (name.isBlank()) continue
                            val rawQty = obj.optDouble("quantity", 1.0)
                            // A missing, NaN, zero or negative quantity becomes 1.0; for example,
                            // a saved -2 restores as 1.
                            val qty = if (!rawQty.isNaN() && rawQty > 0.0) rawQty else 1.0
                            // A missing or blank unit falls back to the current default unit, such
                            // as 'strip' on a pharmacy list.
                            val unit = obj.optString("unit", defaultItemUnit).ifBlank { defaultItemUnit }
                            // A missing price reads as 0.0, and a negative or NaN price is also
                            // replaced by 0.0.
                            val rawPrice = obj.optDouble("unitPrice", 0.0)
                            add(
                                ParchiDraftItem(
                                    itemName = name,
                                    quantity = qty,
                                    unit = unit,
                                    brand = obj.optString("brand"),
                                    priceHint = obj.optString("priceHint"),
                                    isStrictBrand = obj.optBoolean("isStrictBrand", false),
                                    unitPrice = if (!rawPrice.isNaN() && rawPrice >= 0.0) rawPrice else 0.0
                                )
                            )
                        }
                    }
                    // The list is replaced only when at least one row survived, so a saved array
                    // with no valid rows leaves the list as it is.
                    if (restored.isNotEmpty()) {
                        draftItems.clear()
                        draftItems.addAll(restored)
                    }
                }
            }
        }
    }

    // The signature covers id, name, quantity, unit, brand, unit price, price hint and strict
    // brand. A change in any of these restarts the save effect below.
    val draftSignature = draftItems.joinToString("|") {
        "${it.id}:${it.itemName}:${it.quantity}:${it.unit}:${it.brand}:${it.unitPrice}:${it.priceHint}:${it.isStrictBrand}"
    }

    // Persist the draft whenever its content changes
    LaunchedEffect(draftSignature) {
        // This uses the same row rule as checkout, so the stored draft holds no blank or
        // zero-quantity rows. When no valid row is left, the stored draft is cleared instead of
        // being saved as an empty array.
        val valid = draftItems.filter { it.itemName.isNotBlank() && it.quantity > 0.0 && !it.quantity.isNaN() }
        if (valid.isEmpty()) {
            sessionManager.clearParchiDraft()
        } else {
            // The keys match those the restore effect reads; the row id is not stored.
            val arr = JSONArray()
            valid.forEach { item ->
                arr.put(
                    JSONObject()
                        .put("itemName", item.itemName.trim())
                        .put("quantity", item.quantity)
                        .put("unit", item.unit)
                        .put("brand", item.brand)
                        .put("priceHint", item.priceHint)
                        .put("isStrictBrand", item.isStrictBrand)
                        .put("unitPrice", item.unitPrice)
                )
            }
            sessionManager.saveParchiDraftJson(arr.toString())
        }
    }

    // Keyed on category and store, so the list is fetched again if either changes. 'All' is sent
    // as no category filter. An unsuccessful response, or any exception, leaves the previous list
    // in place.
    LaunchedEffect(currentCategory, retailerId) {
        try {
            val response = NetworkModule.apiService.getStores(category = if (currentCategory == "All") null else currentCategory)
            if (response.isSuccessful) {
                availableStores = response.body()?.stores ?: emptyList()
            }

            // Ensure the preselected retailer is in the list even if it belongs to a different category
            if (retailerId > 0 && availableStores.none { it.id == retailerId }) {
                // A second, unfiltered request finds the preselected store by id and appends it at
                // the end. If it is missing there too, the list stays as fetched.
                val fullResp = NetworkModule.apiService.getStores()
                if (fullResp.isSuccessful) {
                    val foundInFull = fullResp.body()?.stores?.find { it.id == retailerId }
                    if (foundInFull != null) {
                        availableStores = availableStores + foundInFull
                    }
                }
            }
        } catch (_: Exception) { }
    }

    // Take over items handed in for a reorder
    LaunchedEffect(Unit) {
        // Takes the reorder hand-off: non-empty items replace the draft. The holder is set to null
        // in either case, so these items are applied only once.
        val pending = ParchiReorderStateHolder.pendingReorderItems
        if (pending != null) {
            if (pending.isNotEmpty()) {
                draftItems.clear()
                draftItems.addAll(pending)
            }
            ParchiReorderStateHolder.pendingReorderItems = null
        }
    }

    // Load the last parchi and the most often ordered items at this store
    LaunchedEffect(retailerId) {
        // With no store there is no order history to use, so both shortcuts are emptied.
        if (retailerId <= 0) {
            usualItems = emptyList()
            lastParchiItems = emptyList()
            return@LaunchedEffect
        }
        try {
            // Every order is fetched and then filtered here by retailer_id. An unsuccessful
            // response returns early and keeps whatever the shortcuts held.
            val listRes = NetworkModule.apiService.getOrders()
            if (!listRes.isSuccessful) return@LaunchedEffect
            val storeOrders = (listRes.body()?.orders ?: emptyList())
                .filter { it.retailer_id == retailerId }
                .sortedByDescending { it.id }
            // Orders are sorted by id, highest first, so the first entry feeds the repeat
            // shortcut.
            if (storeOrders.isEmpty()) {
                usualItems = emptyList()
                lastParchiItems = emptyList()
                return@LaunchedEffect
            }

            // Lowercase name -> (display name, times ordered, first seen quantity and unit)
            val freq = LinkedHashMap<String, Triple<String, Int, Pair<Double, String>>>()
            // Only the five highest-id orders are read, one detail request each. A failed detail
            // request skips that order, and the loop goes on.
            for (order in storeOrders.take(5)) {
                val detailRes = NetworkModule.apiService.getOrderDetail(order.id)
                if (!detailRes.isSuccessful) continue
                val detailItems = detailRes.body()?.items ?: emptyList()

                // Only the newest order fills the repeat list. If its detail request failed,
                // lastParchiItems keeps its previous value.
                if (order.id == storeOrders.first().id) {
                    // Quantities of zero or less become 1.0, blank units take the default unit,
                    // and a null brand or price hint becomes an empty string. Rows with blank
                    // names are dropped after mapping.
                    lastParchiItems = detailItems.map { dto ->
                        ParchiDraftItem(
                            itemName = dto.item_name.trim(),
                            quantity = if (dto.quantity_requested <= 0.0) 1.0 else dto.quantity_requested,
                            unit = dto.unit.ifBlank { defaultItemUnit },
                            brand = dto.brand ?: "",
                            priceHint = dto.price_hint ?: "",
                            unitPrice = dto.unit_price
                        )
                    }.filter { it.itemName.isNotBlank() }
                }

                // This counts appearances, not quantities. An item found in three of the five
                // orders scores 3, and an item listed twice in one order scores 2 from that order
                // alone.
                for (dto in detailItems) {
                    val name = dto.item_name.trim()
                    if (name.isBlank()) continue
                    // The key is lowercased, so 'Rice' and 'rice' count together, while the first
                    // spelling seen stays as the display name.
                    val key = name.lowercase(Locale.ROOT)
                    val qty = if (dto.quantity_requested <= 0.0) 1.0 else dto.quantity_requested
                    val unit = dto.unit.ifBlank { defaultItemUnit }
                    val existing = freq[key]
                    // The quantity and unit kept are those first seen. Orders are walked newest
                    // first, so they come from the newest loaded order that holds the item.
                    freq[key] = if (existing == null) {
                        Triple(name, 1, qty to unit)
                    } else {
                        Triple(existing.first, existing.second + 1, existing.third)
                    }
                }
            }

            // sortedByDescending is stable, so items with equal counts keep the order they were
            // first seen in, and the top twelve become chips. For example, Milk found in 5 orders
            // comes before Rice found in 3. Each chip takes the screen's current category.
            usualItems = freq.values
                .sortedByDescending { it.second }
                .take(12)
                .map { (name, _, qtyAndUnit) ->
                    QuickGroceryItem(name, qtyAndUnit.second, qtyAndUnit.first, currentCategory)
                }
        } catch (_: Exception) { }
    }

    // Handles the speech recognizer's result; only RESULT_OK with a non-blank top match adds a
    // row.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // EXTRA_RESULTS holds candidate transcriptions, and only the first one is used.
            val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (!spoken.isNullOrBlank()) {
                // The text is trimmed and its first character capitalised, so 'sugar 1 kg' becomes
                // a row named 'Sugar 1 kg' with quantity 1 in the default unit. The words are not
                // parsed into a quantity or a unit.
                val itemName = spoken.trim().replaceFirstChar { it.uppercase() }
                draftItems.add(ParchiDraftItem(itemName = itemName, quantity = 1.0, unit = defaultItemUnit))
                // The toast shows the raw spoken text, not the capitalised name.
                Toast.makeText(context, "Added: \"$spoken\"", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Local shortcut that passes this screen's launcher and context to the top-level
    // startVoiceInput of the same name, with target defaulting to 0.
    fun startVoiceInput(target: Int = 0) = startVoiceInput(speechLauncher, context, target)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            "🛒 Grocery List",
                            fontWeight = FontWeight.Bold,
                            color = Slate100,
                            fontSize = 18.sp
                        )
                        // The store line appears only for a preselected store, and is tagged
                        // Wholesale for wholesale roles.
                        if (retailerId > 0) {
                            Text(
                                text = if (isWholesaleUser) "$storeName · Wholesale" else storeName,
                                color = Slate400,
                                fontSize = 11.sp
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Slate100)
                    }
                },
                actions = {
                    // Without a store the list is made for the chosen category
                    if (retailerId <= 0) {
                        Text(
                            text = currentCategory,
                            color = Slate400,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(end = 12.dp)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate900)
            )
        },
        bottomBar = {
            val totalItems = draftItems.count { it.itemName.isNotBlank() && it.quantity > 0 }
            if (totalItems > 0) {
                // The bar stays empty until a row with a name and a positive quantity exists, so
                // the button cannot be pressed while nothing would be sent.
                Button(
                    onClick = {
                        if (retailerId > 0) {
                            // Direct checkout. The second argument is the phone slot, which only
                            // the picker's phone path fills, and the last two arguments are null
                            // here.
                            onProceedToCheckout(retailerId, null, storeName, currentCategory, draftAsOrderItems(), null, null)
                        } else {
                            // With no store, the button opens the picker instead of checking out.
                            showStorePicker = true
                        }
                    },
                    modifier = Modifier
                        .padding(12.dp)
                        .height(50.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = IndigoPrimary,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = if (retailerId > 0) "Send Grocery List ($totalItems)" else "Select a Store",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
            }
        },
        containerColor = Slate950
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // Header block: the category label, then the repeat and usual-item shortcuts, each
            // shown only when its list is not empty.
            item {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Text(
                        text = if (isWholesaleUser) "$currentCategory · Wholesale" else currentCategory,
                        color = Slate400,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp
                    )

                    if (lastParchiItems.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        // Refill the list with the last order placed at this store
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF1E293B))
                                .clickable {
                                    // Repeat replaces the whole draft instead of appending to it,
                                    // so any rows already typed are discarded.
                                    draftItems.clear()
                                    draftItems.addAll(lastParchiItems)
                                    Toast.makeText(context, "Last parchi added", Toast.LENGTH_SHORT).show()
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                        ) {
                            Text(
                                text = "↺ Repeat last parchi (${lastParchiItems.size} items)",
                                color = Slate100,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    if (usualItems.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "Your usual items",
                            color = Slate400,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(usualItems) { usual ->
                                val (name, unit, qty) = usual
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(Color(0xFF1E293B))
                                        .border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
                                        .clickable {
                                            // Each tap appends a new row, so two taps give two
                                            // rows for the same item, not a larger quantity.
                                            draftItems.add(ParchiDraftItem(itemName = name, quantity = qty, unit = unit))
                                        }
                                        .padding(horizontal = 12.dp, vertical = 8.dp)
                                ) {
                                    Text("+ $name", color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }

            // Voice entry. Each accepted result appends one row through the speech launcher above.
            item {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    // Voice Input Pill
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF1E293B))
                            .border(1.dp, Color(0xFF334155), RoundedCornerShape(8.dp))
                            .clickable { startVoiceInput() }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text("🎤", fontSize = 14.sp)
                            Text(
                                text = "Say your items",
                                color = Slate400,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // The empty-state card replaces both the rows and the Add Item pill. The first row
            // must therefore come from voice, a shortcut, repeat, restore or reorder.
            if (draftItems.isEmpty()) {
                item {
                    Card(
                        modifier = Modifier
                            .padding(12.dp)
                            .fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A)),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(22.dp).fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("📋", fontSize = 36.sp)
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = "No items added yet. Use voice input or your usual items above.",
                                color = Slate400,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            } else {
                // Every field an edit can change is part of the draft signature, so each keystroke
                // written back here also restarts the save effect.
                itemsIndexed(draftItems) { idx, item ->
                    ParchiItemRow(
                        index = idx,
                        item = item,
                        isWholesale = isWholesaleUser,
                        unitsConfig = unitsConfig,
                        onDelete = { draftItems.removeAt(idx) },
                        onUpdate = { updated -> draftItems[idx] = updated }
                    )
                }
                item {
                    // Adds a blank-name row with quantity 1 in the default unit. It is neither
                    // sent nor saved until it gets a name.
                    TabPill(
                        label = "Add Item",
                        icon = Icons.Default.Add,
                        isSelected = true,
                        onClick = {
                            draftItems.add(ParchiDraftItem(itemName = "", quantity = 1.0, unit = defaultItemUnit))
                        },
                        modifier = Modifier
                            .padding(12.dp)
                            .fillMaxWidth()
                    )
                }
            }

            item { Spacer(Modifier.height(80.dp)) }
        }
    }

    // ── Store Picker Sheet ──
    if (showStorePicker) {
        // Builds one line per named row for the share text. Rows with zero quantity are still
        // listed, since only the name is checked here. Whole quantities drop the decimal: 2.0 kg
        // Rice gives '- 2 kg Rice', and 1.5 L Milk with brand X gives '- 1.5 L Milk [X]'.
        val shareItemsSummary = draftItems
            .filter { it.itemName.isNotBlank() }
            .joinToString("\n") { item ->
                val qtyStr = if (item.quantity % 1.0 == 0.0) item.quantity.toInt().toString() else item.quantity.toString()
                // A blank brand adds nothing; a non-blank one is trimmed and appended in brackets.
                val brand = item.brand.trim().ifEmpty { null }
                val brandBit = if (brand != null) " [$brand]" else ""
                "- $qtyStr ${item.unit} ${item.itemName}$brandBit"
            }
        // trimIndent runs before the {items} placeholder is replaced. The template's indent is
        // therefore stripped first, and the inserted item lines are not touched by it.
        val slipShareText = """
            🛒 DIGIPARCHI GROCERY ORDER
            ━━━━━━━━━━━━━━━━━━━━
            Hello! I am preparing my grocery list on DigiParchi:

            Items:
            {items}

            I will send you a secure DigiParchi claim link right after I confirm the order in the app.

            🏪 DigiParchi Merchant Terminal:
            0% Software Commission • Direct Store Payments
            📲 Download Retailer App: https://downloads.example/uploads/retailer-app.apk
            ━━━━━━━━━━━━━━━━━━━━
            Powered by DigiParchi
        """.trimIndent().replace("{items}", shareItemsSummary)

        // The sheet gets the category, stores and share text by position, then three callbacks:
        // store chosen, phone number entered, and dismiss. Both choosing callbacks close the sheet
        // before going to checkout.
        StorePickerSheet(
            currentCategory,
            availableStores,
            slipShareText,
            { selectedRetailerId: Int, selectedStoreName: String, storeCountry: String? ->
                showStorePicker = false
                // A picked store supplies its id and country, and the phone slot stays null.
                onProceedToCheckout(selectedRetailerId, null, selectedStoreName, currentCategory, draftAsOrderItems(), null, storeCountry)
            },
            { phone: String, pickedStoreName: String ->
                showStorePicker = false
                // The phone path sends a null store id, together with the phone number and the
                // store name it was given.
                onProceedToCheckout(null, phone, pickedStoreName, currentCategory, draftAsOrderItems(), null, null)
            },
            { showStorePicker = false }
        )
    }
}

/**
 * Rounded, clickable pill with an icon and a label. When selected, it fills with the primary
 * indigo and shows light, bold text; otherwise it is transparent with muted text.
 */
@Composable
fun TabPill(label: String, icon: ImageVector, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) IndigoPrimary else Color.Transparent)
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = if (isSelected) Slate100 else Slate400)
            Text(label, color = if (isSelected) Slate100 else Slate400, fontSize = 12.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
        }
    }
}

/**
 * Edits one draft row without holding its state. Each change builds a copy of item and passes it
 * to onUpdate, so the row always shows whatever the parent stores back.
 */
@Composable
fun ParchiItemRow(
    index: Int,
    item: ParchiDraftItem,
    isWholesale: Boolean = false,
    unitsConfig: StoreUnitsConfig = getUnitsForCategory("Grocery"),
    onDelete: () -> Unit,
    onUpdate: (ParchiDraftItem) -> Unit
) {
    // Keyed on item.id, so the brand panel's open state belongs to the item, not to its position
    // in the list.
    var brandExpanded by remember(item.id) { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    var isFocusedName by remember { mutableStateOf(false) }
    // These unit tests ignore case; they decide the stepper's step size and minimum below.
    val isGramOrMl = item.unit.equals("g", ignoreCase = true) || item.unit.equals("ml", ignoreCase = true)
    // Counted units step by whole numbers. 'quintal' is listed here too, so it also moves in steps
    // of 1.
    val isDiscreteUnit = item.unit.equals("pack", ignoreCase = true) ||
            item.unit.equals("piece", ignoreCase = true) ||
            item.unit.equals("dozen", ignoreCase = true) ||
            item.unit.equals("strip", ignoreCase = true) ||
            item.unit.equals("bottle", ignoreCase = true) ||
            item.unit.equals("carton", ignoreCase = true) ||
            item.unit.equals("pair", ignoreCase = true) ||
            item.unit.equals("bag", ignoreCase = true) ||
            item.unit.equals("bori", ignoreCase = true) ||
            item.unit.equals("peti", ignoreCase = true) ||
            item.unit.equals("tin", ignoreCase = true) ||
            item.unit.equals("crate", ignoreCase = true) ||
            item.unit.equals("box", ignoreCase = true) ||
            item.unit.equals("tube", ignoreCase = true) ||
            item.unit.equals("set", ignoreCase = true) ||
            item.unit.equals("roll", ignoreCase = true) ||
            item.unit.equals("bundle", ignoreCase = true) ||
            item.unit.equals("drop", ignoreCase = true) ||
            item.unit.equals("quintal", ignoreCase = true)

    // Step per plus or minus tap. Wholesale always steps by 1. Grams or millilitres step by 50
    // below 500 and by 100 from 500 up, so 450 g plus gives 500 g, and 500 g plus gives 600 g.
    // Meter steps by 0.5; kg, L and any other unit step by 0.25.
    val step = when {
        isWholesale -> 1.0
        isGramOrMl -> if (item.quantity >= 500) 100.0 else 50.0
        isDiscreteUnit -> 1.0
        item.unit.equals("meter", ignoreCase = true) -> 0.5
        else -> 0.25 // Finer steps for kg/L
    }
    // Smallest quantity the minus button allows: 1 for wholesale and counted units, 10 for g or
    // ml, 0.1 for the rest. Typing can still set lower values.
    val minQty = if (isWholesale) 1.0 else if (isGramOrMl) 10.0 else if (isDiscreteUnit) 1.0 else 0.1

    // Text of the quantity field, set again whenever item.quantity changes. Whole values show
    // without decimals, so 2.0 shows '2' and 2.5 shows '2.5'.
    var qtyInputText by remember(item.quantity) { mutableStateOf(if (item.quantity % 1.0 == 0.0) item.quantity.toInt().toString() else item.quantity.toString()) }

    // Focus on the name field takes priority over an open brand panel for the border colour.
    val cardBorder = when {
        isFocusedName -> EmeraldSuccess.copy(alpha = 0.55f)
        brandExpanded -> IndigoLight.copy(alpha = 0.45f)
        else -> Color(0xFF334155)
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .border(1.dp, cardBorder, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0F172A)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {

            // TOP ROW: Item Name & Delete button
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = item.itemName,
                    onValueChange = { onUpdate(item.copy(itemName = it)) },
                    singleLine = true,
                    placeholder = { Text(if (isWholesale) "Product name" else "Item name (e.g. Milk, Rice)", color = Slate400, fontSize = 11.sp, fontWeight = FontWeight.Medium) },
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { isFocusedName = it.isFocused },
                    textStyle = TextStyle(color = Slate100, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
                    shape = RoundedCornerShape(8.dp)
                )

                IconButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onDelete()
                    },
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(38.dp)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete item", tint = Color(0xFFF87171), modifier = Modifier.size(15.dp))
                }
            }

            Spacer(Modifier.height(8.dp))

            // MIDDLE ROW: Qty input + Unit + Stepper
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each keystroke is kept in the field, but only text that parses to a number
                    // of zero or more updates the item. Text such as '', '-' or 'abc' stays on
                    // screen while the quantity keeps its last value.
                    OutlinedTextField(
                        value = qtyInputText,
                        onValueChange = { newStr ->
                            qtyInputText = newStr
                            val parsed = newStr.toDoubleOrNull()
                            if (parsed != null && parsed >= 0) {
                                onUpdate(item.copy(quantity = parsed))
                            }
                        },
                        singleLine = true,
                        modifier = Modifier
                            .width(62.dp)
                            .height(48.dp),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal
                        ),
                        textStyle = TextStyle(
                            color = Slate100,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 12.sp
                        ),
                        shape = RoundedCornerShape(8.dp)
                    )

                    // Only the unit changes and the quantity stays. So 2 kg switched to g becomes
                    // 2 g, and from then on steps by 50.
                    UnitDropdown(
                        selectedUnit = item.unit,
                        unitsConfig = unitsConfig,
                        onUnitChange = { onUpdate(item.copy(unit = it)) }
                    )
                }

                // Quantity Stepper
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF1E293B))
                        .border(1.dp, Color(0xFF334155), RoundedCornerShape(12.dp))
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // At or below the minimum, the quantity is pinned to it; otherwise it drops by
                    // one step but not under the minimum. With kg, 0.2 gives max(0.1, -0.05) =
                    // 0.1. If the field shows 'abc' while the quantity already sits at the
                    // minimum, the quantity does not change, so the text is reset here and not by
                    // the remember key.
                    IconButton(
                        onClick = {
                            val nextQty = if (item.quantity <= minQty) minQty else maxOf(minQty, item.quantity - step)
                            onUpdate(item.copy(quantity = nextQty))
                            qtyInputText = if (nextQty % 1.0 == 0.0) nextQty.toInt().toString() else nextQty.toString()
                        },
                        modifier = Modifier.size(42.dp)
                    ) {
                        Text(
                            text = "−",
                            color = Slate100,
                            fontWeight = FontWeight.Black,
                            fontSize = 14.sp
                        )
                    }

                    // Uses the same whole-number formatting as the input field, so both always
                    // show the same form of the stored quantity.
                    Text(
                        text       = if (item.quantity % 1.0 == 0.0) item.quantity.toInt().toString() else item.quantity.toString(),
                        color      = Slate100,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier   = Modifier.padding(horizontal = 10.dp)
                    )

                    // Below the minimum, the quantity jumps to it, so 0 g becomes 10 g; otherwise
                    // it grows by one step with no upper limit.
                    IconButton(
                        onClick = {
                            val nextQty = if (item.quantity < minQty) minQty else item.quantity + step
                            onUpdate(item.copy(quantity = nextQty))
                            qtyInputText = if (nextQty % 1.0 == 0.0) nextQty.toInt().toString() else nextQty.toString()
                        },
                        modifier = Modifier.size(42.dp)
                    ) {
                        Text(
                            text       = "+",
                            color      = Slate100,
                            fontWeight = FontWeight.Black,
                            fontSize   = 14.sp
                        )
                    }
                }
            }

            // Sub-Row: Brand with expandable options
            Spacer(Modifier.height(8.dp))
            // Brand text is kept as typed; trimming and the blank-to-null rule apply only when the
            // order items are built.
            OutlinedTextField(
                value = item.brand,
                onValueChange = { onUpdate(item.copy(brand = it)) },
                singleLine = true,
                label = { Text(if (isWholesale) "Preference (Optional)" else "Preferred Brand (Optional)", color = Slate400, fontSize = 11.sp) },
                leadingIcon = { Text("🏷️", fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp)) },
                trailingIcon = {
                    IconButton(onClick = { brandExpanded = !brandExpanded }) {
                        Icon(Icons.Default.ExpandMore, contentDescription = null, tint = Slate400)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Slate100, fontSize = 12.sp),
                shape = RoundedCornerShape(8.dp)
            )

            // The panel holds strict brand and the price hint. Collapsing it hides these values
            // but keeps them, and both are still sent at checkout.
            if (brandExpanded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = item.isStrictBrand,
                        onCheckedChange = { onUpdate(item.copy(isStrictBrand = it)) }
                    )
                    Text("Only this brand", color = Slate400, fontSize = 11.sp)
                }
                OutlinedTextField(
                    value = item.priceHint,
                    onValueChange = { onUpdate(item.copy(priceHint = it)) },
                    singleLine = true,
                    label = { Text("Price hint (Optional)", color = Slate400, fontSize = 11.sp) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Slate100, fontSize = 12.sp),
                    shape = RoundedCornerShape(8.dp)
                )
            }
        }
    }
}

/**
 * Shows the selected unit as a pill. Its menu lists the primary units, then a More/Less toggle
 * that reveals the secondary units; picking any unit calls onUnitChange and closes the menu.
 */
@Composable
fun UnitDropdown(
    selectedUnit: String,
    unitsConfig: StoreUnitsConfig = getUnitsForCategory("Grocery"),
    onUnitChange: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    var showMore by remember { mutableStateOf(false) }

    val primary = unitsConfig.primaryUnits
    // Secondary units that equal a primary one are removed here, by exact, case-sensitive match.
    val secondary = unitsConfig.secondaryUnits.filter { it !in primary }
    // Decides whether the menu opens expanded. A row in 'crate' on a grocery list opens with the
    // secondary units showing, so the current choice is visible.
    val selectedInSecondary = secondary.any { it.equals(selectedUnit, ignoreCase = true) }

    Box {
        Surface(
            modifier = Modifier
                .height(36.dp)
                .clickable {
                    // Open with the extra units shown when one of them is selected
                    showMore = selectedInSecondary
                    expanded = true
                },
            shape = RoundedCornerShape(999.dp),
            color = Color(0xFF1E293B),
            border = BorderStroke(1.dp, Color(0xFF334155))
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Shows the stored unit text even when it is in neither list, such as one restored
                // from a saved draft.
                Text(
                    text = selectedUnit,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Icon(
                    Icons.Default.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF94A3B8)
                )
            }
        }

        // Dismissing also resets showMore; each opening sets it again from the selected unit.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false; showMore = false },
            modifier = Modifier
                .background(Color(0xFF0F172A))
                .widthIn(min = 140.dp, max = 200.dp)
        ) {
            primary.forEach { unit ->
                val isSelected = unit.equals(selectedUnit, ignoreCase = true)
                DropdownMenuItem(
                    text = {
                        Text(
                            text = unit,
                            color = if (isSelected) Color.White else Color(0xFF94A3B8),
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                        )
                    },
                    onClick = {
                        onUnitChange(unit)
                        expanded = false
                        showMore = false
                    }
                )
            }
            // The divider and the toggle appear only when at least one secondary unit is left
            // after filtering.
            if (secondary.isNotEmpty()) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFF334155))
                // Toggling shows or hides the secondary units without closing the menu.
                DropdownMenuItem(
                    text = { Text(if (showMore) "Less" else "More", color = Color(0xFF94A3B8), fontSize = 13.sp, fontWeight = FontWeight.Bold) },
                    onClick = { showMore = !showMore }
                )
                if (showMore) {
                    secondary.forEach { unit ->
                        val isSelected = unit.equals(selectedUnit, ignoreCase = true)
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = unit,
                                    color = if (isSelected) Color.White else Color(0xFF94A3B8),
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                )
                            },
                            onClick = {
                                onUnitChange(unit)
                                expanded = false
                                showMore = false
                            }
                        )
                    }
                }
            }
        }
    }
}
