/*
 * Carries a fixed piece of text as a JSqlParser expression, so the text prints verbatim when the
 * expression is rendered.
 */
package com.dradanex.boot.mybatis.expression;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitor;
import net.sf.jsqlparser.parser.ASTNodeAccessImpl;

public class RawStringExpression extends ASTNodeAccessImpl implements Expression {

    private final String value;

    public RawStringExpression(final String value) {
        this.value = value;
    }

    @Override
    public void accept(final ExpressionVisitor expressionVisitor) {

    }

    /**
     * Returns the stored text exactly as given, with no quoting or escaping.
     */
    @Override
    public String toString() {
        return this.value;
    }
}
