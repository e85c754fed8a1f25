package com.torleza.vertilincres.residences.app;

/** Facade over the MobileKeys API. */
public interface MobileKeysApiFacade extends MobileKeysApiFactory {

    /** Called when the application start up is complete. */
    void onStartUpComplete();


    /** Called when the endpoint set up process is complete */
    void onEndpointSetUpComplete();

    /** Called when the endpoint is not personalized */
    void endpointNotPersonalized();

    /** Returns whether the endpoint set up is complete */
    boolean isEndpointSetUpComplete();

}
