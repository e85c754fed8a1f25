package com.torleza.vertilincres.residences.app.data;

import com.torleza.vertilincres.residences.app.entities.mainCloseRequest;
import com.torleza.vertilincres.residences.app.entities.mainDirectory;
import com.torleza.vertilincres.residences.app.entities.mainDirectoryFavority;
import com.torleza.vertilincres.residences.app.entities.mainMarket;
import com.torleza.vertilincres.residences.app.entities.mainMyphone;
import com.torleza.vertilincres.residences.app.entities.mainReservationActivities;
import com.torleza.vertilincres.residences.app.entities.setMobileDevice;
import com.torleza.vertilincres.residences.app.services.AuthService;
import com.torleza.vertilincres.residences.app.services.RestClient;

/**
 * App-wide Retrofit service and the last parsed server answers, shared between screens.
 */
public class Globals {

    /** The one Retrofit service every screen calls with a full URL. */
    public static AuthService restAPI;

    static {
        restAPI = new RestClient().establecerConexionRestApi();
    }

    // Last parsed answers (Simple XML), read back by the screens that parsed them.
    public static mainCloseRequest globalMainCloseRequest;
    public static mainMyphone globalMainMyphone;
    public static mainDirectory globalMainDirectory;
    public static mainDirectoryFavority globalmainDirectoryF;
    public static mainDirectoryFavority globalmainDirectoryFavority;
    public static mainMarket globalMainMarket;
    public static mainReservationActivities globalMainReservationActivities;
    public static setMobileDevice mainMobileDevice;
}
