/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

/** A step of a balance update that changes the rows read from the bills before they are added up. */
public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
