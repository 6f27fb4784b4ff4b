/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;

/** Evaluates an expression on the current row of its context. */
public class CalcExprParser {

    public static Object getExpressionValue(BOSExpression expression, BOSExpressionContext context,
            FunctionManage functions) {
        RowDataModel row = context.getRowDataModel();
        return expression.getExpr().eval(row::getValue);
    }
}
