/*
 * Checks that WechatResponder hands out an API client only after a WeChat package with the SDK's
 * signature is installed, and that it settles one pending login at a time. Both tests share the
 * WechatResponder object.
 */
package com.dorvitec.wechat

import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.tencent.mm.opensdk.modelmsg.SendAuth
import expo.modules.kotlin.Promise
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WechatResponderTest {
  /**
   * Holds every value the test promises resolve with, in call order.
   */
  private val got = mutableListOf<Any?>()
  private fun promise() = object : Promise { override fun resolve(value: Any?) { got += value } }
  private fun resp(err: Int) = SendAuth.Resp().apply { errCode = err; code = "c"; state = "s" }

  @Test
  fun registersOnceWechatIsInstalled() {
    val app = RuntimeEnvironment.getApplication()
    assertNull(WechatResponder.ensureApi(app, "wx1"))
    // Reading the signature from the SDK puts the same value on the fake package that the SDK
    // holds.
    val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
    sig.isAccessible = true
    shadowOf(app.packageManager).installPackage(
      PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig.get(null) as String)) })
    val api = WechatResponder.ensureApi(app, "wx1")
    assertNotNull(api)
    // A repeat call returns the same instance.
    assertSame(api, WechatResponder.ensureApi(app, "wx1"))
  }

  @Test
  fun settlesTheLoginInFlight() {
    WechatResponder.setPending(promise())
    // Replacing a pending promise resolves the first with null, which is the first entry of got.
    WechatResponder.setPending(promise())
    WechatResponder.onResp(resp(0))
    WechatResponder.setPending(promise())
    // A non-zero errCode resolves the pending promise with null.
    WechatResponder.onResp(resp(-2))
    // No promise is pending here, so got stays at three entries.
    WechatResponder.onResp(resp(0))
    assertEquals(listOf(null, mapOf("code" to "c", "state" to "s"), null), got)
  }
}
