/*
 * Fills a spinner with UrgenciaTicket values, drawing the closed spinner and its dropdown rows
 * from two separate layouts. Both views reuse convertView when given and otherwise inflate their
 * own layout. Each then sets the value's text from resId and a badge image: the closed view uses
 * toDrawableResource and the dropdown uses toDropdownDrawableResource.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import com.meldavo.legilimens.R

class UrgenciaSpinnerAdapter(
        ctx: Context,
        @LayoutRes val resource: Int,
        val items: Array<UrgenciaTicket>,
        @LayoutRes val dropdownViewResource: Int
) : ArrayAdapter<UrgenciaTicket>(ctx, resource, items) {

    val layoutInflater: LayoutInflater = LayoutInflater.from(ctx)

    init {
        // Also registers the dropdown layout with ArrayAdapter, although getDropDownView inflates
        // it directly.
        setDropDownViewResource(dropdownViewResource)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled view must come from this same layout, because the lookups below expect its
        // ids.
        val view = convertView ?: layoutInflater.inflate(resource, parent, false)
        val item = getItem(position)

        view!!.findViewById<TextView>(R.id.urgencia_selecionada_spinner_textview).text = context.getString(
                item.resId)

        view.findViewById<ImageView>(R.id.urgencia_badge_imageview).setImageResource(item.toDrawableResource())

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: layoutInflater.inflate(dropdownViewResource, parent, false)
        val item = getItem(position)

        // The dropdown layout must hold a CheckedTextView at this id, or the lookup fails.
        view!!.findViewById<CheckedTextView>(R.id.urgencia_dropdown_spinner_textview).text = context.getString(
                item.resId)

        view.findViewById<ImageView>(R.id.urgencia_dropdown_badge_imageview).setImageResource(item.toDropdownDrawableResource())

        return view
    }
}
