package com.bitmovin.player.api.event;

/*
 * Part of the Bitmovin player stand-in (see com.bitmovin.player.api.Player): told of one kind of event.
 */
public interface EventListener<E> {
    void onEvent(E event);
}
