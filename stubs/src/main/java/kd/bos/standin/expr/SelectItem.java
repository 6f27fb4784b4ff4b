/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.expr;

/** One item of a select list: the expression and its alias (a plain name without alias keeps the name as written). */
public final class SelectItem {
    public final Expr expr;
    public final String alias;

    public SelectItem(Expr expr, String alias) {
        this.expr = expr;
        this.alias = alias;
    }

    /** The plain name the item reads when it is a bare (dotted) name, or null; "*" for the star item. */
    public String name() {
        return expr instanceof Expr.Name ? ((Expr.Name) expr).name : null;
    }

    @Override
    public String toString() {
        return expr + " as " + alias;
    }
}
