// Stand-in for com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest of the IJC desktop host (absent): a
// request for fields of the vertices of a data tree, for a list of master ids.
package com.beldetia.ijc.commons.datarequest.api;

public interface RelationalDataRequest {

    String getDataTreeId();
}
