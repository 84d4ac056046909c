// Stand-in for com.beldetia.ijc.commons.datarequest.api.RelationalDataResponse of the IJC desktop host (absent): the
// answer to a request, one response per vertex.
package com.beldetia.ijc.commons.datarequest.api;

import java.util.Iterator;

public interface RelationalDataResponse {

    Iterator<EntityDataResponse> getResponses();
}
