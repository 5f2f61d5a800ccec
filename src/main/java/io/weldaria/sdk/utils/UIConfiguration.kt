package io.weldaria.sdk.utils

import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.UIPosition
import io.weldaria.sdk.utils.enums.VerticalUI

/**
 * Where the plugin places its payment UI, and the payment text it shows.
 */
data class UIConfiguration(
    val horizontalUi: HorizontalUI,
    val verticalUi: VerticalUI,
    val paymentTextAr: String,
    val paymentTextEn: String
) {
    companion object {
        fun getHorizontalUI(uiPosition: UIPosition): HorizontalUI = uiPosition.horizontalUi

        fun getVerticalUI(uiPosition: UIPosition): VerticalUI = uiPosition.verticalUi
    }
}
