/* Log tags. */
package strings

import purchases.LogLevel

object TagFormatter {
    /** Appends the level to builder, so "[Purchases] - " becomes "[Purchases] - DEBUG". */
    fun format(level: LogLevel, builder: StringBuilder) = builder.append(level.name).toString()
}
