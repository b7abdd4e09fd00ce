/*
 * Operator for '+' delimiters with priority 2. combine folds the nodes between a matched opener
 * and closer into one FormulaNode whose text keeps both delimiter pairs, and returns how many
 * delimiter characters it used.
 */
package expression;

import parser.Expression;
import parser.Operator;
import node.Node;
import node.NodeUtils;
import node.TextBuilder;
import formula.FormulaNode;

import java.util.Iterator;

public class AddOperator implements Operator {

    @Override
    public int combine(Expression opener, Expression closer) {
        int delimiterUse = 2;
        // Both runs need at least two characters; otherwise 0 is returned and the tree is left
        // alone. Example: an opener of length 3 and a closer of length 2 use 2 each.
        if (opener.length() >= delimiterUse && closer.length() >= delimiterUse) {
            Node openerNode = opener.root();
            Node formula = new FormulaNode();
            TextBuilder textBuilder = new TextBuilder();
            textBuilder.appendPart(opener.prefix(2));
            Iterator iterator = NodeUtils.range(openerNode, closer.nodes()).iterator();

            // Move every node between the delimiters into the new formula node.
            while(iterator.hasNext()) {
                Node child = (Node)iterator.next();
                formula.addChild(child);
                textBuilder.append(child.getText());
            }

            textBuilder.appendPart(closer.suffix(2));
            formula.setText(textBuilder.build());
            // The new node takes the opener root's place in the tree after the children have been
            // moved into it.
            openerNode.replaceWith(formula);
            return delimiterUse;
        } else {
            delimiterUse = 0;
            return delimiterUse;
        }
    }

    @Override
    public char getDisplayChar() {
        return '+';
    }

    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public char getSymbol() {
        return '+';
    }
}
