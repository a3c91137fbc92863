package com.elveto.playanywhere_backend_v3.dao;

/** An item of the inventory or the inbox, as the lists show it. */
public interface Itemable
{
    long getPrimaryId();

    String getName();
}
