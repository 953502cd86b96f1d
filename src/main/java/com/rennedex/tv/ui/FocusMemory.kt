package com.rennedex.tv.ui

/**
 * Память фокуса: ключ последнего элемента и флаг, нужно ли восстанавливать на нём фокус.
 */
class FocusMemory {
    /**
     * Plain fields, not Compose state, so changing them triggers no recomposition.
     */
    var last: String? = null
    var restore: Boolean = false
}
