// Stand-in for com.beldetia.ijc.commons.datarequest.api.EntityDataResponse of the IJC desktop host (absent): the
// records of one vertex in the answer to a request; opaque to the export code.
package com.beldetia.ijc.commons.datarequest.api;

public interface EntityDataResponse {
}
