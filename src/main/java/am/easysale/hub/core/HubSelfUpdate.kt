package am.easysale.hub.core

import kotlinx.serialization.Serializable
import java.nio.file.Path

object HubSelfUpdateFiles {
    fun pendingPlan(dataRoot: Path): Path = dataRoot.resolve("self-update").resolve("pending-plan.json")
}

/**
 * The part of the pending self-update plan that the privileged helper reads.
 */
@Serializable
data class HubSelfUpdatePlan(val targetDirectory: String, val executableRelativePath: String)
