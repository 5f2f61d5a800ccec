package io.weldaria.sdk.utils.enums

/**
 * A screen position of the payment UI, split into its horizontal and vertical part.
 */
enum class UIPosition(val horizontalUi: HorizontalUI, val verticalUi: VerticalUI) {
    DEFAULT(HorizontalUI.DEFAULT, VerticalUI.DEFAULT),
    TOP_LEFT(HorizontalUI.LEFT, VerticalUI.TOP),
    TOP_CENTER(HorizontalUI.CENTER, VerticalUI.TOP),
    TOP_RIGHT(HorizontalUI.RIGHT, VerticalUI.TOP),
    CENTER_LEFT(HorizontalUI.LEFT, VerticalUI.CENTER),
    CENTER(HorizontalUI.CENTER, VerticalUI.CENTER),
    CENTER_RIGHT(HorizontalUI.RIGHT, VerticalUI.CENTER),
    BOTTOM_LEFT(HorizontalUI.LEFT, VerticalUI.BOTTOM),
    BOTTOM_CENTER(HorizontalUI.CENTER, VerticalUI.BOTTOM),
    BOTTOM_RIGHT(HorizontalUI.RIGHT, VerticalUI.BOTTOM)
}

enum class HorizontalUI(val id: Int) {
    DEFAULT(0),
    LEFT(1),
    CENTER(2),
    RIGHT(3)
}

enum class VerticalUI(val id: Int) {
    DEFAULT(0),
    TOP(1),
    CENTER(2),
    BOTTOM(3)
}

enum class NetworkConfiguration(val id: Int) {
    DEFAULT(0)
}
