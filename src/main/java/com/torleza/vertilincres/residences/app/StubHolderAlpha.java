/*
 * Declares an empty final class with no fields or methods.
 */
package com.torleza.vertilincres.residences.app;

public final class StubHolderAlpha
{
}
