/*
 * Checks the helper's command line. --version must print 0.2.0 in process. An unknown argument
 * runs in a child JVM, so its exit status 2 and usage text can be checked without ending the test
 * JVM.
 */
package am.easysale.hub.macoshelper

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MainTest {
    @Test
    fun `prints the version and refuses any other arguments with usage and status 2`() {
        val printed = ByteArrayOutputStream()
        val standardOutput = System.out
        // System.out is swapped to capture the output and restored in finally, even if main
        // throws.
        System.setOut(PrintStream(printed, true))
        try {
            main(arrayOf("--version"))
        } finally {
            System.setOut(standardOutput)
        }
        assertEquals("0.2.0", printed.toString().trim())

        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // Reuses this JVM's java binary and class path to run MainKt, the class holding the
        // top-level main. stderr is merged into stdout so the usage line is found on either
        // stream.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "am.easysale.hub.macoshelper.MainKt", "--bogus")
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        assertEquals(2, process.waitFor())
        assertTrue("Usage: --version | --serve" in output, output)
    }
}
