/*
 * Ignores the item it receives and returns null for every item.
 */
package com.calrodor.qun.ui.admin

internal object AdminSettingsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
