/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.InputReader;
import kd.bos.algo.input.OrmInput;

/** Entry of the DataSet engine: builders, DataSets from inputs, contexts, the DataSet cache. */
public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    public String getKey() {
        return key;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A DataSet of the given rows. */
    public DataSet createDataSet(java.util.Collection<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] r : rows) {
            copy.add(r.clone());
        }
        return DataSet.of(rowMeta, copy);
    }

    /** The rows of all inputs one after the other, with the fields of the first. */
    public DataSet createDataSet(Input... inputs) {
        List<DataSet> sets = new ArrayList<>();
        for (Input in : inputs) {
            if (in instanceof DataSetInput) {
                sets.add(((DataSetInput) in).getDataSet());
            } else if (in instanceof OrmInput) {
                sets.add(InputReader.get().readOrm((OrmInput) in));
            } else if (in instanceof DbInput) {
                sets.add(InputReader.get().readDb((DbInput) in));
            } else {
                throw new IllegalArgumentException("unknown input " + in);
            }
        }
        if (sets.isEmpty()) {
            return new DataSet(new RowMeta(), new ArrayList<>());
        }
        return sets.get(0).union(sets.subList(1, sets.size()).toArray(new DataSet[0]));
    }
}
