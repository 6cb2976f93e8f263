/*
 * Pairs a query string with positional arguments; toString prints each on its own line, with nulls
 * shown as <NULL>.
 */
package app.database

class RawQuery(
	val query: String,
	val arguments: List<String?> = ArrayList()
)
{
	override fun toString(): String
	{
		val builder = StringBuilder()

		builder
			.append("Details:\n")
			.append("--> $query\n")

		for ((idx, arg) in arguments.withIndex())
		{
			builder
				.append("--> Argument_$idx = ${arg ?: "<NULL>"}\n")
		}

		return builder
			.toString()
	}
}
