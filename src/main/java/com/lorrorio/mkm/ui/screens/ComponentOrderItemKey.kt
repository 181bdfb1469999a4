/*
 * Turns a two-argument key function into an index-only lookup over items.
 */
package com.lorrorio.mkm.ui.screens

internal class ComponentOrderItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
