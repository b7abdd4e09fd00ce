/*
 * Base for node processors whose supported type set holds just FormulaNode; subclasses supply the
 * processing.
 */
package expression;

import processor.NodeProcessor;
import formula.FormulaNode;

import java.util.Collections;
import java.util.Set;

abstract class AbstractNodeProcessor implements NodeProcessor {
    @Override
    public Set getSupportedTypes() {
        return Collections.singleton(FormulaNode.class);
    }
}
