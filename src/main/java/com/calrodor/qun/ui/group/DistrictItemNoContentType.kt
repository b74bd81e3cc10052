package com.calrodor.qun.ui.group

// Default content type for every item: none.
private object DistrictItemNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
