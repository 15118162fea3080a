/*
 * Reads UTF-8 HTML templates from app assets and fills the $BODY$ placeholder with caller HTML, or
 * with nothing when it is null.
 */
package com.veldalix.app.misc

import android.content.Context

import java.io.InputStreamReader

object HtmlAssets {
    private fun loadHtmlAsset(ctx: Context, filename: String, replaceBody: String?): String {
        val reader = InputStreamReader(ctx.assets.open(filename), Charsets.UTF_8)
        val text = reader.readText()
        reader.close()
        // Every occurrence is replaced; the escaped dollar keeps the literal $BODY$ token.
        return text.replace("\$BODY\$", replaceBody ?: "")
    }

    fun joinCommunity(ctx: Context, html: String?) = loadHtmlAsset(ctx, "joinCommunity.html", html)

    fun communityInfo(ctx: Context, html: String?) = loadHtmlAsset(ctx, "communityInfo.html", html)
}
