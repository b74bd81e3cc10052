package com.calrodor.qun.ui.group

// Default content type for every item: none.
private object DistrictItemNoContentType2 : (Any?) -> Nothing? {
    /**
     * Same null type for all items, whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
