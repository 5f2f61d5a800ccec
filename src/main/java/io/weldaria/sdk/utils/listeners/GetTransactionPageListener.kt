package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.utils.enums.GetDataFailure

interface GetTransactionPageListener {
    fun onSuccess(transactionBannerList: TransactionBannerList?)

    fun onFailure(failure: GetDataFailure)
}
