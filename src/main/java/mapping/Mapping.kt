/* Mapping functions in PurchasesLambda's style: caseId picks how an element is mapped. */
package mapping

import products.ProductSelector

class MappingLambda(val target: Any?, val caseId: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (caseId) {
        // Case 1 maps the element through the selector.
        1 -> (target as ProductSelector).select(p1)
        else -> error("No case $caseId")
    }
}
