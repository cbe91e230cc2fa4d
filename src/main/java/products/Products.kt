/* Selectors a caller hands in to map products. */
package products

fun interface ProductSelector {
    fun select(item: Any?): Any?
}
