/*
 * Renders the ledger's failure state as a bordered card inside a lazy list, showing the current
 * error text above a Retry button. The class holds the loading flag, error message and overview
 * state holders and hands them unchanged to refresh. A retry therefore writes into the same state
 * objects that this card reads. Content is an extension on LazyItemScope, so it can only be called
 * from within a lazy list item block.
 */
package com.prileno.customer.ui.khata

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prileno.customer.data.model.CustomerKhataOverviewResponse
import com.prileno.customer.ui.theme.emeraldSuccess
import com.prileno.customer.ui.theme.roseError
import com.prileno.customer.ui.theme.slate100
import com.prileno.customer.ui.theme.slate900
import kotlinx.coroutines.CoroutineScope

internal class LedgerErrorItem(
    private val loadError: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val overview: MutableState<CustomerKhataOverviewResponse?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onPendingCountChanged: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The card's shape and the border each use their own RoundedCornerShape(14.dp), so a
        // changed radius must be changed in both places or the border will not follow the card's
        // rounded corners.
        val shape = RoundedCornerShape(14.dp)
        val colors = CardDefaults.cardColors(containerColor = slate900)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, roseError.copy(alpha = 0.45f), RoundedCornerShape(14.dp)),
            shape = shape,
            colors = colors,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Reading loadError.value here makes this text recompose when the error changes,
                // and a null error falls back to the generic message.
                Text(
                    text = loadError.value ?: "Could not load ledger",
                    color = slate100,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                // The retry lambda is cached across recompositions and rebuilt only when scope,
                // onPendingCountChanged or context changes, so Button gets the same onClick
                // instance between those changes; the state holders it passes come from the class
                // fields, not from the keys.
                val onRefresh = remember(scope, onPendingCountChanged, context) {
                    {
                        refresh(
                            scope,
                            onPendingCountChanged,
                            context,
                            isLoading,
                            loadError,
                            overview,
                        )
                    }
                }
                // Each tap calls the cached lambda, which starts refresh with the same scope,
                // callback, context and state holders.
                Button(
                    onClick = onRefresh,
                    colors = ButtonDefaults.buttonColors(containerColor = emeraldSuccess),
                    content = { Text("Retry") },
                )
            }
        }
    }
}
