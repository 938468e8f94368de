/*
 * Linear layout manager that reports it cannot scroll vertically, so the list never scrolls
 * itself.
 */
package com.meldavo.legilimens.util

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

class RecyclerViewWithoutScrollLayoutManager(ctx: Context) : LinearLayoutManager(ctx) {
    override fun canScrollVertically(): Boolean {
        return false
    }
}
