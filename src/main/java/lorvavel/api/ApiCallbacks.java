package lorvavel.api;

import lorvavel.entities.CityTimezoneView;

import java.util.List;

/**
 * Answer of a ClockService request, always delivered on the main thread.
 */
public interface ApiCallbacks {

    /**
     * The matching cities; empty, never null, when nothing matches.
     */
    void onSuccess(List<CityTimezoneView> listCity);

    /**
     * errorCode is the server's code (Constants.UPDATE_APP_CODE when the app must be updated), the
     * HTTP status when the server gave no code, or -1 when the server could not be reached or read.
     */
    void onError(Throwable t, int errorCode);
}
