package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reply of AuthService.getAuthentication: whether the code opens a session, and which.
 */
@Root(strict = false)
public class allowedAccess
{
    @Attribute
    public int success;

    /** The portal's refusal, in the user's language. */
    @Attribute(required = false)
    public String description;

    @Attribute(required = false)
    public String userID;

    @Attribute(required = false)
    public String sessionID;
}
