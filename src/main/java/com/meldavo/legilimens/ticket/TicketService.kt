/*
 * Points the generic Service at the "/tickets" path, typed for a single Ticket and for Ticket
 * arrays; the list fragment's getAll calls go through it.
 */
package com.meldavo.legilimens.ticket

import android.content.Context
import com.meldavo.legilimens.util.Service

class TicketService(ctx: Context) : Service<Ticket>(ctx, "/tickets", Ticket::class.java,
                                                    Array<Ticket>::class.java) {
}
