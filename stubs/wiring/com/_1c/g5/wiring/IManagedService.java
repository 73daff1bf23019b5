/*
 * Stand-in for the maker's wiring library, which cannot be had: a service whose owner activates it
 * after creating it and deactivates it before dropping it.
 */
package com._1c.g5.wiring;

public interface IManagedService
{
    void activate();

    void deactivate();
}
