// Stand-in for com.beldetia.ijc.commons.datarequest.api.MultiEntityDataResponse of the IJC desktop host (absent):
// collects the answers of the vertices of one request and merges them into rows.
package com.beldetia.ijc.commons.datarequest.api;

public interface MultiEntityDataResponse {

    void add(EntityDataResponse response);

    RelationalData merge();
}
