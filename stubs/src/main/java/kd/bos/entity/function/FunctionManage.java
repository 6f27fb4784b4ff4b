/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.function;

/**
 * The functions expressions may call. The stand-in's expression language has its functions built
 * in, so this is only the handle the callers pass on.
 */
public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
