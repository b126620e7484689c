// Stand-in for Google Places: the likely places around the device.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public final class PlaceLikelihoodBuffer implements Iterable<PlaceLikelihood>, Result {
    private final List<PlaceLikelihood> likelihoods;

    PlaceLikelihoodBuffer(List<PlaceLikelihood> likelihoods) {
        this.likelihoods = likelihoods;
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }

    /**
     * Always success here, while the real buffer carries the status of its lookup.
     */
    @Override
    public Status getStatus() {
        return new Status(0);
    }

    public void release() {
        likelihoods.clear();
    }
}
