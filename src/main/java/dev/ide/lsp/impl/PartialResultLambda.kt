package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

internal class PartialResultLambda<PR : Any>(
  private val block: suspend (PartialResultParams) -> Unit,
  private val params: PartialResultParams,
  private val channel: Channel<PR>,
) {
  suspend operator fun invoke() {
    try {
      block(params)
    } catch (e: Throwable) {
      // the channel is closed without a cause; the failure is rethrown
      channel.close()
      throw e
    }
  }
}
