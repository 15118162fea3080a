/*
 * Shows a community's HTML description in a WebView. newInstance stores the community id in the
 * arguments, and the fragment reads it lazily the first time it is used. onViewCreated sets up the
 * WebView, and onActivityCreated fetches the community info and renders its HTML through
 * HtmlAssets when the response arrives.
 */
package com.veldalix.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.veldalix.app.R
import com.veldalix.app.misc.HtmlAssets
import com.veldalix.app.misc.loadHTML
import com.veldalix.app.network.API
import com.veldalix.app.network.AsyncRequest
import com.veldalix.app.services.v1.ResponseCommunityInfo

import vc.rux.kotan.onLongClick

class CommunityInfoFragment : BaseFragment() {

    companion object {
        /**
         * Use this factory rather than the constructor. communityId is read from the arguments, so
         * a fragment created without them throws on first access.
         */
        fun newInstance(communityId: String): CommunityInfoFragment {
            val fragment = CommunityInfoFragment()
            with(Bundle()) {
                putSerializable("communityId", communityId)
                fragment.arguments = this
            }
            return fragment
        }
    }

    val communityId by lazy {
        this@CommunityInfoFragment.arguments.getString("communityId")
    }

    lateinit var webview: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_info_fragment, null)
    }

    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {

        webview = layout.findViewById(R.id.communityInfoFragmentWebView) as WebView

        with(webview.settings) {
            javaScriptEnabled = false
            defaultTextEncodingName = "utf-8"
        }

        // The listener consumes the long press and the view is marked not long-clickable, so the
        // WebView's default long-press handling does not run.
        webview.onLongClick {
            return@onLongClick true
        }

        webview.isLongClickable = false

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The request runs here because onAttach has already set baseActivity for the request and
        // error handling, and onViewCreated has already initialized webview.
        AsyncRequest<ResponseCommunityInfo>(this.baseActivity)
                .onExec { API().communityInfo(communityId) }
                .onPreResponse {

                }
                .onResponse {
                    webview.loadHTML(HtmlAssets.communityInfo(webview.context, it.htmlData))
                }
                .onError {
                    this.baseActivity?.handleError(it)
                }
                .onFinish {

                }
                .query()


    }

}
