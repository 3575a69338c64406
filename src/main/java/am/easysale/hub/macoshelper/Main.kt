/*
 * Command-line entry point: --version prints the version, --serve runs the helper server in the
 * foreground, and anything else prints usage and exits with status 2.
 */
package am.easysale.hub.macoshelper

import kotlin.system.exitProcess

private const val MACOS_HELPER_VERSION: String = "0.2.0"

fun main(args: Array<String>) {
    when {
        args.size == 1 && args[0] == "--version" -> println(MACOS_HELPER_VERSION)
        args.size == 1 && args[0] == "--serve" -> MacOsPrivilegedHelperServer().serve()
        else -> {
            System.err.println("Usage: --version | --serve")
            exitProcess(2)
        }
    }
}
