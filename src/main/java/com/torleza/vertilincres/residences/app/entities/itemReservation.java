/*
 * Maps one item element of the reservations reply, held in mainReservationActivities.item; every
 * attribute is optional raw text, null when absent. The from and to values are fixed-width digit
 * strings, so two complete values compare in time order with String.compareTo, while turning them
 * into dates is left to the caller.
 */
package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class itemReservation
{
    @Attribute(name = "reservationID", required = false)
    public String reservationID;

    @Attribute(name = "recurrenceID", required = false)
    public String recurrenceID;

    @Attribute(name = "activityID", required = false)
    public String activityID;

    @Attribute(name = "facilityID", required = false)
    public String facilityID;

    @Attribute(name = "userID", required = false)
    public String userID;

    // literal code, looked up in TorlezaClass.lliterales
    @Attribute(name = "activity", required = false)
    public String activity;

    @Attribute(name = "facility", required = false)
    public String facility;

    // yyyyMMddHHmm
    @Attribute(name = "from", required = false)
    public String from;

    // yyyyMMddHHmm
    @Attribute(name = "to", required = false)
    public String to;

    @Attribute(name = "note", required = false)
    public String note;
}
