/*
 * Retrofit declarations of the backend HTTP API, grouped by auth, stores, offers, orders, khata
 * ledgers and order edits. Every method is a suspend function that returns Response, so a non-2xx
 * status comes back as a Response to inspect rather than an exception; only transport failures
 * throw. Paths have no leading slash and resolve against the base URL in NetworkModule, whose
 * interceptor then swaps in the configured scheme, host and port and adds the bearer token, so no
 * method declares an auth header. A null @Query argument is left out of the URL, so callers omit a
 * filter by passing null; getStores' radius is sent as 10.0 unless the caller passes another value
 * or null.
 */
package com.prileno.customer.data.api

import com.prileno.customer.data.model.AppendItemsRequest
import com.prileno.customer.data.model.AppendItemsResponse
import com.prileno.customer.data.model.AuthResponse
import com.prileno.customer.data.model.ChangePinRequest
import com.prileno.customer.data.model.CreateOrderRequest
import com.prileno.customer.data.model.CreateOrderResponse
import com.prileno.customer.data.model.CustomerKhataOverviewResponse
import com.prileno.customer.data.model.CustomerStorePassbookResponse
import com.prileno.customer.data.model.CustomerUpdateItemRequest
import com.prileno.customer.data.model.GenerateRecoveryCodeRequest
import com.prileno.customer.data.model.GenerateRecoveryCodeResponse
import com.prileno.customer.data.model.GenericResponse
import com.prileno.customer.data.model.KhataLimitCheckResponse
import com.prileno.customer.data.model.KhataRespondRequest
import com.prileno.customer.data.model.KhataRespondResponse
import com.prileno.customer.data.model.LoginRequest
import com.prileno.customer.data.model.OffersResponse
import com.prileno.customer.data.model.OrderDetailResponse
import com.prileno.customer.data.model.OrdersListResponse
import com.prileno.customer.data.model.PublicAppConfigResponse
import com.prileno.customer.data.model.RecoverInitRequest
import com.prileno.customer.data.model.RecoverInitResponse
import com.prileno.customer.data.model.RecoverPinRequest
import com.prileno.customer.data.model.RecoverInitVerifyRequest
import com.prileno.customer.data.model.RegisterRequest
import com.prileno.customer.data.model.StoresResponse
import com.prileno.customer.data.model.SubstituteRespondRequest
import com.prileno.customer.data.model.UpdateProfileRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Takes no body or parameters and is declared outside the auth group.
     */
    @GET("api/config")
    suspend fun getPublicConfig(): Response<PublicAppConfigResponse>

    // ── Auth ─────────────────────────────────────────────────
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    /**
     * Returns the same AuthResponse type as login, so both flows can be handled by one result
     * path.
     */
    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    /**
     * A 401 from this path does not clear the session, because the interceptor exempts it, so the
     * caller receives the 401 while still logged in.
     */
    @POST("api/auth/change-pin")
    suspend fun changePin(@Body request: ChangePinRequest): Response<GenericResponse>

    /**
     * Posts a request body to generate a recovery code and returns it in its own response type.
     */
    @POST("api/auth/recovery-code/generate")
    suspend fun generateRecoveryCode(@Body request: GenerateRecoveryCodeRequest): Response<GenerateRecoveryCodeResponse>

    /**
     * Also exempt from session clearing on 401 in the interceptor.
     */
    @POST("api/auth/recover-pin/init")
    suspend fun recoverInit(@Body request: RecoverInitRequest): Response<RecoverInitResponse>

    /**
     * The second step after recoverInit; it is exempt from 401 session clearing and returns an
     * AuthResponse like login.
     */
    @POST("api/auth/recover-pin/verify")
    suspend fun recoverInitVerify(@Body request: RecoverInitVerifyRequest): Response<AuthResponse>

    /**
     * PIN reset by the 16-digit recovery key.
     */
    @POST("api/auth/recover-pin/master-key")
    suspend fun recoverPin(@Body request: RecoverPinRequest): Response<AuthResponse>

    /**
     * PATCH for partial updates; app startup calls it with only fcm_token set.
     */
    @PATCH("api/auth/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): Response<GenericResponse>

    // ── Stores ────────────────────────────────────────────────
    @GET("api/stores")
    suspend fun getStores(
        @Query("category") category: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
        @Query("radius") radius: Double? = 10.0
    ): Response<StoresResponse>

    // ── Offers ────────────────────────────────────────────────
    @GET("api/offers")
    suspend fun getOffers(
        @Query("store_id") storeId: Int? = null
    ): Response<OffersResponse>

    // ── Orders ────────────────────────────────────────────────
    @POST("api/orders")
    suspend fun createOrder(@Body request: CreateOrderRequest): Response<CreateOrderResponse>

    /**
     * The same path as createOrder but with GET; with status null, no status filter is sent.
     */
    @GET("api/orders")
    suspend fun getOrders(
        @Query("status") status: String? = null
    ): Response<OrdersListResponse>

    /**
     * The Int id is substituted straight into the path segment.
     */
    @GET("api/orders/{id}")
    suspend fun getOrderDetail(@Path("id") id: Int): Response<OrderDetailResponse>

    /**
     * POST with no body; the order id in the path is the only input.
     */
    @POST("api/orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: Int): Response<GenericResponse>

    /**
     * Like cancelOrder, a bodiless POST keyed only by the order id.
     */
    @POST("api/orders/{id}/confirm-payment")
    suspend fun confirmPayment(@Path("id") id: Int): Response<GenericResponse>

    // ── Customer khata ledgers ───────────────────────────────
    @GET("api/customer/khata/overview")
    suspend fun getKhataOverview(): Response<CustomerKhataOverviewResponse>

    /**
     * Ledger for one retailer, under the customer-scoped khata prefix.
     */
    @GET("api/customer/khata/store/{retailerId}")
    suspend fun getStorePassbook(@Path("retailerId") retailerId: Int): Response<CustomerStorePassbookResponse>

    /**
     * Unlike the other khata calls, this path is not under api/customer; it takes the customer id
     * in the path and the retailer as the retailer_id query.
     */
    @GET("api/khata/check-limit/{customerId}")
    suspend fun checkKhataLimit(
        @Path("customerId") customerId: Int,
        @Query("retailer_id") retailerId: Int
    ): Response<KhataLimitCheckResponse>

    /**
     * The entry id goes in the path and the customer's answer goes in the body.
     */
    @POST("api/customer/khata/entry/{id}/respond")
    suspend fun respondKhataEntry(
        @Path("id") id: Int,
        @Body request: KhataRespondRequest
    ): Response<KhataRespondResponse>

    // ── Customer order modification ──────────────────────────
    @PATCH("api/orders/{id}/items/{itemId}")
    suspend fun updateOrderItem(
        @Path("id") id: Int,
        @Path("itemId") itemId: Int,
        @Body request: CustomerUpdateItemRequest
    ): Response<GenericResponse>

    /**
     * Removes one item; both the order id and the item id are path segments.
     */
    @DELETE("api/orders/{id}/items/{itemId}")
    suspend fun deleteOrderItem(
        @Path("id") id: Int,
        @Path("itemId") itemId: Int
    ): Response<GenericResponse>

    /**
     * Answers a substitution proposed for one item of an order.
     */
    @POST("api/orders/{id}/items/{itemId}/substitute/respond")
    suspend fun respondToSubstitute(
        @Path("id") id: Int,
        @Path("itemId") itemId: Int,
        @Body request: SubstituteRespondRequest
    ): Response<GenericResponse>

    /**
     * Adds items to an existing order and returns its own AppendItemsResponse rather than
     * GenericResponse.
     */
    @POST("api/orders/{id}/append-items")
    suspend fun appendItems(
        @Path("id") id: Int,
        @Body request: AppendItemsRequest
    ): Response<AppendItemsResponse>
}
