/*
 * Declares how one privileged helper command is run; the handler delegates to it only after
 * authorization passes.
 */
package am.easysale.hub.macoshelper

import am.easysale.hub.core.MacOsPrivilegedHelperCommand

interface MacOsPrivilegedCommandExecutor {
    fun execute(command: MacOsPrivilegedHelperCommand)
}
