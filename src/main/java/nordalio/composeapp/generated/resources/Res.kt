/*
 * Prefixes every resource path with one generated directory, then either reads its bytes
 * (suspending) or resolves a URI; the nested drawable and string objects only anchor extension
 * properties.
 */
package nordalio.composeapp.generated.resources

import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/nordalio.composeapp.generated.resources/" + path)

  fun getUri(path: String): String =
    getResourceUri("composeResources/nordalio.composeapp.generated.resources/" + path)

  object drawable

  object string
}
