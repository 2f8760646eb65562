package com.dorvitec.wechat

import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise

/**
 * Singleton bridge between the WeChat OpenSDK callback (an `IWXAPIEventHandler`) and the
 * pending login promise. A single in-flight promise is stashed here.
 */
object WechatResponder : IWXAPIEventHandler {
  private var api: IWXAPI? = null
  private var pending: Promise? = null

  @Synchronized
  fun ensureApi(context: Context, appId: String): IWXAPI? {
    api?.let { return it }
    val created = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
    // On failed registration api stays null, so a later call retries rather than caching it.
    if (!created.registerApp(appId)) return null
    api = created
    return created
  }

  @Synchronized
  fun setPending(promise: Promise) {
    // Resolve any stale in-flight promise with null before storing the new one.
    pending?.resolve(null)
    pending = promise
  }

  @Synchronized
  private fun takePending(): Promise? = pending.also { pending = null }

  /** Settle a pending login with the given code and state, or null when no code is present. */
  fun settle(code: String?, state: String?) {
    // Clearing under the lock settles each promise at most once; responses with nothing pending
    // are dropped.
    val p = takePending() ?: return
    if (!code.isNullOrEmpty()) {
      p.resolve(mapOf("code" to code, "state" to (state ?: "")))
    } else {
      p.resolve(null)
    }
  }

  /** Dispatch a WeChat intent to the registered API, if any. */
  fun handleIntent(intent: Intent?) {
    // Intents arriving before ensureApi succeeds are ignored.
    api?.handleIntent(intent, this)
  }

  override fun onResp(resp: BaseResp) {
    if (resp !is SendAuth.Resp) return
    // Only errCode 0 passes the code on; any other result settles with null, so the caller never
    // waits forever.
    settle(if (resp.errCode == 0) resp.code else null, resp.state)
  }

  override fun onReq(req: BaseReq) {
    // Inbound WeChat requests are ignored.
  }
}
