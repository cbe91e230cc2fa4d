/* Names sent to hybrid plugins. */
package naming

import interfaces.LoginResult

object ResultNames {
    fun describe(result: LoginResult) = result.name.lowercase()
}
