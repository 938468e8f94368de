/*
 * Supplies the rows of an attachment-options list. The superclass receives one label string per
 * enum constant, while getView builds each row itself from the enum entry at the same position.
 * Each row is inflated once and reused through a view holder kept in the view's tag. Positions map
 * straight to the enum's declaration order, so the labels and icons stay aligned.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.meldavo.legilimens.R

class DialogAnexoAdapter(context: Context) :
    ArrayAdapter<String>(context, R.layout.item_dialog_anexar, OpcaoDialogAnexar.gerarLabels(context)) {
    /**
     * Shared across calls. Each getView call reassigns it before use, so it only ever holds the
     * holder of the row being bound.
     */
    private var holder: ViewHolder? = null

    inner class ViewHolder {
        var title: TextView? = null
        var icon: ImageView? = null
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var convertView = view
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A null view means there is no recycled row, so one is inflated and its child views are
        // looked up once.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dialog_anexar, null)
            holder = ViewHolder()
            holder?.icon = convertView?.findViewById(R.id.ivIconeItemDialogAnexar)
            holder?.title = convertView?.findViewById(R.id.tvLabelItemDialogAnexar)
            convertView?.tag = holder
        } else {
            // Recycled rows carry the holder set when they were inflated, which avoids repeating
            // the findViewById calls.
            holder = convertView.tag as ViewHolder?
        }
        // The label and icon come from the enum, not from getItem. Both follow declaration order,
        // so position 1 gives GALERIA.
        holder?.title?.text = context.getString(OpcaoDialogAnexar[position].labelRes)
        holder?.icon?.setImageResource(OpcaoDialogAnexar[position].iconeRes)
        return convertView!!
    }

    internal enum class OpcaoDialogAnexar(val labelRes: Int, val iconeRes: Int) {
        TIRAR_FOTO(R.string.tirar_foto, R.drawable.ic_photo_camera_black_24dp),
        GALERIA(R.string.galeria, R.drawable.ic_insert_photo_black_24dp),
        ARQUIVO(R.string.arquivo, R.drawable.ic_insert_drive_file_black_24dp);

        companion object {
            fun gerarLabels(context: Context): List<String> {
                return values().map { context.getString(it.labelRes) }
            }
            /**
             * Throws for any position outside 0..2.
             */
            operator fun get(position: Int) = values()[position]
        }
    }

}
