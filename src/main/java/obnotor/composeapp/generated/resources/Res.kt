/*
 * Res resolves relative resource paths against the module's resource folder and serves as the
 * receiver for the per-kind objects.
 */
package obnotor.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  @OptIn(InternalResourceApi::class)
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/obnotor.composeapp.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  fun getUri(path: String): String =
    getResourceUri("composeResources/obnotor.composeapp.generated.resources/" + path)

  /**
   * These empty objects only act as receivers for extension properties such as
   * Res.font.inter_bold.
   */
  object drawable

  object string

  object array

  object plurals

  object font
}
