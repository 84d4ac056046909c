// Stand-in for com.im.df.api.ddl.DFSchema of the IJC desktop host (absent): a schema and its data trees.
package com.im.df.api.ddl;

public interface DFSchema {

    DFItems<DFDataTree> getDataTrees();
}
