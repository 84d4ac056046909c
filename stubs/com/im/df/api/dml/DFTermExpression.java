// Stand-in for com.im.df.api.dml.DFTermExpression of the IJC desktop host (absent): a query; opaque to the export code.
package com.im.df.api.dml;

public interface DFTermExpression {
}
