/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.formula;

import kd.bos.standin.expr.Expr;

/** An expression (a condition or a formula) in the expression language of the DataSets. */
public class BOSExpression {

    private final String text;
    private final Expr expr;

    public BOSExpression(String text) {
        this.text = text;
        this.expr = Expr.parse(text);
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public String toString() {
        return text;
    }
}
