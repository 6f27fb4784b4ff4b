/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.operate.result;

/** One message of an operation about one data entity. */
public interface IOperateInfo {

    String getMessage();

    Object getPkValue();

    String getTitle();
}
