/*
 * Turns a throwable into storable text: the root cause's class and message followed by up to 8
 * stack frames, cut to maxLength. Null input gives an empty string.
 */
package kd.fi.cal.business.balance.recal;

/**
 * 异常信息转为可保存的文本：异常类、消息及前几行堆栈，截断到指定长度
 */
class ExceptionUtil {

    private static final int STACK_LINES = 8;

    static String parseMsg(Throwable e, int maxLength) {
        if (e == null) {
            return "";
        }
        Throwable root = e;
        // Walks to the deepest cause. The self-reference check stops a cause that points to
        // itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(root.getClass().getName()).append(": ").append(root.getMessage());
        StackTraceElement[] stack = root.getStackTrace();
        for (int i = 0; i < stack.length && i < STACK_LINES; i++) {
            sb.append("\r\n\tat ").append(stack[i]);
        }
        // The cut is by characters and may split a stack frame mid-line.
        return sb.length() > maxLength ? sb.substring(0, maxLength) : sb.toString();
    }
}
