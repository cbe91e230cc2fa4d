/* Why data is fetched. */
package fetching

enum class FetchContext { IdentityChange }
