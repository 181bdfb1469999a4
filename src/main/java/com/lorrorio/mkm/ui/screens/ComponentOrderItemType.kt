package com.lorrorio.mkm.ui.screens

// Every row shares the same (null) content type.
internal class ComponentOrderItemType(
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexes items only so an out-of-range index throws, matching the key function.
        items[index]
        return null
    }
}
