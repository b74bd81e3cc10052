/*
 * Returns null for any item, so every item shares one content type.
 */
package com.calrodor.qun.ui.admin

internal object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
