package com.meldavo.legilimens.util

import android.content.Context
import android.content.pm.ProviderInfo
import android.support.v4.content.FileProvider

/**
 * Own subclass so this provider can be declared in the manifest without clashing with another
 * library's FileProvider.
 */
class GenericFileProvider : FileProvider() {

    // FileProvider reads its paths under a single authority; the provider still answers every
    // authority the manifest gives it.
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, ProviderInfo(info).apply { authority = info.authority.substringBefore(';') })
        setAuthorities(info.authority)
    }
}
