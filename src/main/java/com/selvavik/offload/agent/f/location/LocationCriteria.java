/*
 * Contract for location criteria: a match test and an exclusion flag.
 */
package com.selvavik.offload.agent.f.location;

public interface LocationCriteria {

    boolean isExcluded();

    boolean matches();

}
