package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * A reconciliation receipt with the totals of each card scheme, as the plugin reports it.
 */
@Serializable
data class ReconciliationReceipt(
    val uuid: String,
    val date: String,
    val time: String,
    val tid: String,
    val merchant: ReconciliationMerchant,
    val system_trace_audit_number: String,
    val pos_software_version_number: String,
    val schemes: List<ReconciliationSchemes>
)

@Serializable
data class ReconciliationMerchant(
    val id: String,
    val name: Label,
    val address: Label,
    val category_code: String
)

@Serializable
data class Label(val arabic: String, val english: String)

@Serializable
data class ReconciliationSchemes(
    val name: SchemeName,
    val pos: SchemeTotals,
    val host: SchemeTotals
)

@Serializable
data class SchemeName(val label: Label)

/**
 * POS figures are counts; host figures are amounts as text.
 */
@Serializable
data class SchemeTotals(val debit: SchemeTotal, val credit: SchemeTotal, val total: SchemeTotal)

@Serializable
data class SchemeTotal(val count: Int = 0, val total: String = "0")

/**
 * A page of reconciliations.
 */
@Serializable
data class ReconciliationList(
    val page: Int,
    val pageSize: Int,
    val totalCount: Int,
    val reconciliations: List<ReconciliationReceipt>
)
