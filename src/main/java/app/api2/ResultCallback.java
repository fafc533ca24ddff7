package app.api2;

import app.data.LocationResult;

// Interface for callback to get result
public interface ResultCallback {
    /**
     * Implementations receive the LocationResult produced for a request.
     */
    void onResult(LocationResult result);
}
