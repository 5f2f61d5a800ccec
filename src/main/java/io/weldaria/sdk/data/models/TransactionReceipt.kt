package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * One receipt of a purchase or refund. status is approved, declined or reversed; createdAt is
 * epoch milliseconds.
 */
@Serializable
data class TransactionReceipt(
    val uuid: String,
    val type: String,
    val status: String,
    val amount: Long,
    val scheme: String? = null,
    val customerReferenceNumber: String? = null,
    val createdAt: Long = 0
)

/**
 * A page of transactions.
 */
@Serializable
data class TransactionBannerList(
    val page: Int,
    val pageSize: Int,
    val totalCount: Int,
    val transactions: List<TransactionReceipt>
)
