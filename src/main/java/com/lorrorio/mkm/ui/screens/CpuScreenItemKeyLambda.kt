/*
 * Turns a per-item selector into an index lookup, returning selector(items[index]) for each
 * requested position.
 */
package com.lorrorio.mkm.ui.screens

internal class CpuScreenItemKeyLambda(
    private val selector: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return selector(items[index])
    }
}
