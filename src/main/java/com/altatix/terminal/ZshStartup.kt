/*
 * Points a zsh login shell at bundled startup files by editing the given environment, and refuses
 * Vi mode for any other shell.
 */
package com.altatix.terminal

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object ZshStartup {

    // Bundled zsh startup files, copied once into a temporary directory used as ZDOTDIR.
    private val directory: Path by lazy {
        val folder = Files.createTempDirectory("wtfcode-zsh-")
        // Registered before its files, so the JVM's reverse-order deletion at exit removes the
        // files first and the then-empty directory last.
        folder.toFile().deleteOnExit()
        for (name in listOf(".zshenv", ".zprofile", ".zshrc", ".zlogin", "prompt.zsh")) {
            val file = folder.resolve(name)
            file.toFile().deleteOnExit()
            checkNotNull(ZshStartup::class.java.getResourceAsStream("/terminal/zsh/$name")).use { Files.copy(it, file) }
        }
        folder
    }

    fun prepare(command: List<String>, environment: MutableMap<String, String>, vi: Boolean) {
        // Only an exact two-element command matches, e.g. [/bin/zsh, -l]; [zsh, -l, -i] does not,
        // and an empty command throws.
        val isZshLogin = command.first().let { Path.of(it).fileName.toString() == "zsh" } && command.drop(1) == listOf("-l")
        if (!isZshLogin) {
            if (vi) throw TerminalException(400, "Terminal Vi mode requires zsh as your login shell.")
            return
        }
        val startup = try {
            // The first access runs the lazy copy; if it throws, nothing is cached and a later
            // call tries again.
            directory
        } catch (failure: IOException) {
            if (vi) throw TerminalException(500, "Terminal Vi mode could not start.")
            System.err.println("Terminal: zsh integration could not start: $failure")
            return
        }
        environment["WTFCODE_ZSH_STARTUP"] = startup.toString()
        environment["WTFCODE_ZSH_VI"] = if (vi) "1" else "0"
        // Keep the user's own ZDOTDIR available to the bundled startup files.
        environment.remove("ZDOTDIR")?.let { environment["WTFCODE_USER_ZDOTDIR"] = it }
        environment["ZDOTDIR"] = startup.toString()
    }
}
